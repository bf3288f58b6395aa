/*
 * Stand-in for the pull-to-refresh library: the pull-to-refresh frame around a GridView. The
 * grid's XML attributes (numColumns, spacing, stretchMode...) are given to the inner GridView.
 */
package com.welvavik.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context, attrs);
	}

	@Override
	protected boolean isReadyForPull() {
		GridView grid = getRefreshableView();
		return grid.getChildCount() == 0 || (grid.getFirstVisiblePosition() == 0
				&& grid.getChildAt(0).getTop() >= grid.getPaddingTop());
	}
}
