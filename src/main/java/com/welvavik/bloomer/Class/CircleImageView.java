/*
 * Clips the normal ImageView drawing to the largest circle centred in the view, then strokes a
 * ring over it that the clip does not cut.
 */
package com.welvavik.bloomer.Class;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its drawable cropped to a circle, with a ring of the given colour and
 * width around it (2 dp white by default).
 */
public class CircleImageView extends ImageView {
	private final Path circle = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Centre-crop fills the whole square the circle is cut from, so no empty corners show
		// inside it.
		setScaleType(ScaleType.CENTER_CROP);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
		// 2 dp in pixels, e.g. 6 px at density 3; setBorderWidth instead takes raw pixels.
		borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int px) {
		borderPaint.setStrokeWidth(px);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		float border = borderPaint.getStrokeWidth();
		// The path is reused across frames; reset is needed because addCircle appends to it.
		circle.reset();
		circle.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
		if (border > 0) {
			// The stroke is centred on its path, so radius 50 and width 6 draw at 47 and cover 44
			// to 50, inside the clipped circle.
			canvas.drawCircle(cx, cy, radius - border / 2, borderPaint);
		}
	}
}
