/*
 * Stand-in for the crop-image library: builds the request for CropImageActivity, which crops the
 * source picture without any screen, and reads its result.
 */
package com.welvavik.cropimage.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop {

	public static final int REQUEST_CROP = 6709;
	public static final int RESULT_ERROR = 404;
	static final String EXTRA_SQUARE = "square", EXTRA_ERROR = "error";

	private final Intent intent = new Intent();

	private Crop(Uri source, Uri destination) {
		intent.setData(source);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
	}

	public static Crop of(Uri source, Uri destination) {
		return new Crop(source, destination);
	}

	/** Crops the largest centred square. */
	public Crop asSquare() {
		intent.putExtra(EXTRA_SQUARE, true);
		return this;
	}

	/** Starts the crop for result with REQUEST_CROP. */
	public void start(Activity activity) {
		intent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	/** The destination Uri of a RESULT_OK result. */
	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	/** The failure of a RESULT_ERROR result. */
	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
	}
}
