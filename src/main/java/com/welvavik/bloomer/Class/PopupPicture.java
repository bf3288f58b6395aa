/*
 * Builds a new full-screen dialog on every showPopup call, holding an ImageView that shows the
 * same Drawable object as the source view; if the source has no drawable, the popup is empty.
 */
package com.welvavik.bloomer.Class;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the picture of an ImageView enlarged, screen wide, in a dialog. A tap or Back closes it.
 */
public class PopupPicture {
	private Activity activity;
	private ImageView image;

	public PopupPicture(Activity activity, ImageView image) {
		this.activity = activity;
		this.image = image;
	}

	public void showPopup() {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView picture = new ImageView(activity);
		picture.setImageDrawable(image.getDrawable());
		// FIT_CENTER keeps the aspect ratio, so the picture fills the width or the height,
		// whichever limits it first.
		picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(picture, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
	}
}
