/*
 * Stand-in for the carousel library: a row of item views built by a CarouselAdapter, the selected
 * one centred, larger and in front, its neighbours on either side behind it (wrapping round). A tap
 * on a side item or a horizontal swipe selects.
 */
package com.welvavik.carousel.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Child i is always the item view of position i; the selected one is brought to the front by the
 * drawing order only.
 */
public class Carousel extends ViewGroup {

	private final int touchSlop;
	private int selected;
	private float downX;

	public Carousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	/** Replaces the item views with one per adapter item, in adapter order, and selects the first. */
	public void setAdapter(CarouselAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		selected = 0;
	}

	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			selected = position;
			requestLayout();
			invalidate();
		}
	}

	public int getSelectedItemPosition() {
		return selected;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			width = Math.max(width, child.getMeasuredWidth());
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	/** The selected item in the centre; the others half an item width away per step, smaller. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int step = ((i - selected) % n + n) % n;
			if (step > n / 2) {
				step -= n;
			}
			int left = (r - l - w) / 2 + step * w / 2;
			int top = getPaddingTop() + (b - t - getPaddingTop() - getPaddingBottom() - h) / 2;
			child.layout(left, top, left + w, top + h);
			child.setScaleX(step == 0 ? 1f : 0.8f);
			child.setScaleY(step == 0 ? 1f : 0.8f);
		}
	}

	/** Draws the selected child last, so it is in front (and gets touches first). */
	@Override
	protected int getChildDrawingOrder(int childCount, int drawingPosition) {
		if (drawingPosition == childCount - 1) {
			return selected;
		}
		return drawingPosition < selected ? drawingPosition : drawingPosition + 1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		}
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int n = getChildCount();
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP && n > 0) {
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > touchSlop) {
				// A swipe to the left brings the next item to the front, to the right the previous.
				setSelection(((selected + (dx < 0 ? 1 : -1)) % n + n) % n);
			} else {
				Rect hit = new Rect();
				for (int i = n - 1; i >= 0; i--) {
					int index = getChildDrawingOrder(n, i);
					getChildAt(index).getHitRect(hit);
					if (hit.contains((int) ev.getX(), (int) ev.getY())) {
						setSelection(index);
						break;
					}
				}
			}
		}
		return true;
	}
}
