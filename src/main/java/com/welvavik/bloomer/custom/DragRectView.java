/*
 * setLeftWidthHeight must be called before the view reacts: until then width is 0, so nothing is
 * drawn and touches pass through. A drag moves only the rectangle's top, clamped inside the image.
 * The finger-up callback gets a Rect starting at x 0, without the left offset.
 */
package com.welvavik.bloomer.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvavik.bloomer.utils.Config;

/**
 * Transparent overlay over an image shown at a left offset: a rectangle as wide as the image and
 * Config.RATIO_SLIDER times as high, dragged up and down inside it. On finger-up it reports the
 * rectangle in the image's pixels.
 */
public class DragRectView extends View {
	private final Paint borderPaint = new Paint();
	private final Paint shadePaint = new Paint();
	private int left, width, height, rectHeight;
	private int top;
	private float downY;
	private int downTop;
	private OnUpCallback callback;

	public DragRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		shadePaint.setColor(0x99000000);
	}

	/**
	 * The image's left offset in this view and its shown size; the rectangle starts at the top.
	 */
	public void setLeftWidthHeight(int left, int width, int height) {
		this.left = left;
		this.width = width;
		this.height = height;
		// Capped at the image height, so height minus rectHeight is never negative and the drag
		// clamp has a valid range; e.g. with a ratio of 0.5, width 1000 and height 800 give 500.
		rectHeight = Math.min(height, (int) (width * Config.RATIO_SLIDER));
		top = 0;
		invalidate();
	}

	public void setOnUpCallback(OnUpCallback cb) {
		callback = cb;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (width == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			downTop = top;
			break;
		case MotionEvent.ACTION_MOVE:
			// Measured from the down position, not from the last move: with rectHeight 500 in
			// height 800, top 100 plus a 250 px drag gives 350, clamped to 300.
			top = Math.max(0, Math.min(height - rectHeight, downTop + (int) (event.getY() - downY)));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (callback != null) {
				callback.onRectFinished(new Rect(0, top, width, top + rectHeight));
			}
			break;
		default:
			break;
		}
		// Consuming every event, including the down, is what makes the view receive the later
		// moves and the up.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (width == 0) {
			return;
		}
		// Shade above and below the rectangle; the area inside stays clear, with a white border.
		canvas.drawRect(left, 0, left + width, top, shadePaint);
		canvas.drawRect(left, top + rectHeight, left + width, height, shadePaint);
		canvas.drawRect(left, top, left + width, top + rectHeight, borderPaint);
	}

	public interface OnUpCallback {
		void onRectFinished(Rect rect);
	}
}
