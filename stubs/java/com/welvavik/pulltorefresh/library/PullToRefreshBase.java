/*
 * Stand-in for the pull-to-refresh library: a frame around one refreshable view. A downward drag
 * that starts while the inner view is at its top calls the listener once when released past a
 * threshold; the view then stays refreshing until onRefreshComplete.
 */
package com.welvavik.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds the refreshable view, built with the tag's own attributes (so its padding and background
 * go to the inner view), and turns a pull at the top into one refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	static final String PULL = "Pull down to refresh", RELEASE = "Release to refresh",
			REFRESHING = "Refreshing...";

	private final T refreshableView;
	private final int touchSlop, threshold;
	private OnRefreshListener<T> listener;
	private boolean pulling, refreshing;
	private int startY;
	/**
	 * The library draws its own header inside the frame, with this state text and a progress
	 * indicator. Here the text goes only to this outside label, so no state is shown while none is
	 * set.
	 */
	TextView label;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPadding(0, 0, 0, 0);
		setBackground(null);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (64 * getResources().getDisplayMetrics().density);
		refreshableView = createRefreshableView(context, attrs);
		// A fixed id of its own, so the inner view does not share the tag's id.
		refreshableView.setId(android.R.id.list);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Builds the inner view from the tag's attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the inner view shows its very top, so a pull down may start. */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void onRefreshComplete() {
		refreshing = false;
		showState(null);
	}

	void showState(String text) {
		if (label != null) {
			label.setText(text);
			label.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
	}

	private boolean startsPull(MotionEvent ev) {
		return !pulling && !refreshing && (int) ev.getY() - startY > touchSlop && isReadyForPull();
	}

	/** Takes over a downward drag at the top; every other touch stays with the inner view. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = (int) ev.getY();
			pulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsPull(ev)) {
			pulling = true;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int distance = (int) ev.getY() - startY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = (int) ev.getY();
			return !refreshing && isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (startsPull(ev)) {
				pulling = true;
			}
			if (pulling) {
				refreshableView.setTranslationY(Math.max(0, distance) / 2f);
				showState(distance >= threshold ? RELEASE : PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				refreshableView.setTranslationY(0);
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && distance >= threshold) {
					refreshing = true;
					showState(REFRESHING);
					if (listener != null) {
						listener.onRefresh(this);
					}
				} else {
					showState(null);
				}
			}
			return true;
		default:
			return true;
		}
	}
}
