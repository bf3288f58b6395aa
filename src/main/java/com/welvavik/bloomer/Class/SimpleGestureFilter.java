/*
 * Touches reach the GestureDetector only through onTouchEvent, so the owner must forward each
 * event. The detector then calls onFling and onDoubleTap on this object, and those turn into
 * listener calls.
 */
package com.welvavik.bloomer.Class;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches an activity's touches: a fling longer than a quarter of the screen width gives onSwipe
 * with its direction, a double tap gives onDoubleTap. It never consumes an event and does nothing
 * while disabled.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	private final GestureDetector detector;
	private final SimpleGestureListener listener;
	private final int swipeMinDistance;
	private boolean enabled = true;

	public SimpleGestureFilter(Activity activity, SimpleGestureListener listener, int screenWidthPx) {
		this.listener = listener;
		// E.g. a screen 1080 px wide gives a minimum travel of 270 px.
		this.swipeMinDistance = screenWidthPx / 4;
		detector = new GestureDetector(activity, this);
	}

	public boolean onTouchEvent(MotionEvent e) {
		if (enabled) {
			// While disabled, the detector sees no events at all, so a gesture begun then isn't
			// recognised after re-enabling.
			detector.onTouchEvent(e);
		}
		return false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The detector can pass a null start event, and without it no distance can be measured.
		if (e1 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// The larger axis decides the direction and ties go horizontal: dx -300 and dy 100 with a
		// 270 px minimum give SWIPE_LEFT.
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (Math.abs(dx) > swipeMinDistance) {
				listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
			}
		} else if (Math.abs(dy) > swipeMinDistance) {
			listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return false;
	}

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}
}
