/*
 * Image-loader target that routes every result to View.setBackgroundDrawable, so any view, not
 * only an ImageView, can take a loaded picture while its own content stays untouched.
 */
package com.welvavik.bloomer.Class;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;

/**
 * Image-loader target that puts the loaded image in the view's background.
 */
public class BgImageAware extends ViewAware {

	public BgImageAware(View view) {
		super(view);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setImageDrawableInto(Drawable drawable, View view) {
		view.setBackgroundDrawable(drawable);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		// Wrapping with the view's resources gives the drawable the display's density.
		view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
	}
}
