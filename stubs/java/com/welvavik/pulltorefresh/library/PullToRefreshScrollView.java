/*
 * Stand-in for the pull-to-refresh library: the pull-to-refresh frame around a ScrollView. The
 * tag's XML child is moved into the inner ScrollView.
 */
package com.welvavik.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context, attrs);
	}

	@Override
	protected boolean isReadyForPull() {
		return getRefreshableView().getScrollY() == 0;
	}

	/** Moves the children inflated from XML into the inner ScrollView. */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		while (getChildCount() > 1) {
			View child = getChildAt(1);
			removeViewAt(1);
			getRefreshableView().addView(child, child.getLayoutParams());
		}
	}

	/**
	 * Sets an outside label that shows the pull, release and refreshing text, and is hidden
	 * otherwise.
	 */
	public void setTxtRefresh(TextView label) {
		this.label = label;
		showState(isRefreshing() ? REFRESHING : null);
	}
}
