/*
 * Measures each adapter item at the container's width, sets the summed height on the list's or
 * grid's layout params, then requests a layout.
 */
package com.welvavik.bloomer.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Gives a list or grid inside a ScrollView the height of all its rows, so every row is laid out
 * and the outer view does the scrolling.
 */
public class Helper {
	public static void getListViewSize(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			height += measureHeight(adapter.getView(i, null, list), list.getWidth());
		}
		// Dividers sit only between rows, so 3 rows of 40 px with a 1 px divider give 122 px plus
		// padding.
		height += list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		setHeight(list, height + list.getPaddingTop() + list.getPaddingBottom());
	}

	public static void getGridViewSize(GridView grid) {
		ListAdapter adapter = grid.getAdapter();
		if (adapter == null) {
			return;
		}
		// A column count below 1 counts as one column. Rows round up, so 7 items in 3 columns make
		// 3 rows, each as tall as its tallest item.
		int columns = Math.max(1, grid.getNumColumns());
		int rows = (adapter.getCount() + columns - 1) / columns;
		int height = 0;
		for (int row = 0; row < rows; row++) {
			int rowHeight = 0;
			for (int i = row * columns; i < Math.min(adapter.getCount(), (row + 1) * columns); i++) {
				rowHeight = Math.max(rowHeight,
						measureHeight(adapter.getView(i, null, grid), grid.getWidth() / columns));
			}
			height += rowHeight;
		}
		height += grid.getVerticalSpacing() * Math.max(0, rows - 1);
		setHeight(grid, height + grid.getPaddingTop() + grid.getPaddingBottom());
	}

	private static int measureHeight(View item, int width) {
		// A width of 0, as before the first layout, measures items with no width limit.
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return item.getMeasuredHeight();
	}

	private static void setHeight(View view, int height) {
		// The view must already have layout params, or this throws.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = height;
		view.setLayoutParams(params);
		view.requestLayout();
	}
}
