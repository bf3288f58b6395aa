/*
 * Keeps one process-wide set of URLs already shown; a URL's first successful load fades its view
 * in over 500 ms, and later loads of it appear at once.
 */
package com.welvavik.bloomer.Class;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared display listener: an image fades in the first time its URL is shown in this process.
 */
public class ImageDisplayListener extends SimpleImageLoadingListener {
	private static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// add returns false for a URL already in the set, so the fade runs once per URL; a load
		// with no bitmap or no view doesn't mark it.
		if (loadedImage != null && view != null && displayedImages.add(imageUri)) {
			FadeInBitmapDisplayer.animate(view, 500);
		}
	}
}
