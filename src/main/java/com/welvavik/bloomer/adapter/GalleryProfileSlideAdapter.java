/*
 * Each page is inflated fresh in instantiateItem, sized to a square of the screen width and filled
 * by the image loader. The inflated view is itself the pager's key, and destroyItem simply removes
 * it.
 */
package com.welvavik.bloomer.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Pager adapter for a profile's gallery: one full-width square page per picture. The list is
 * shared with the caller, which grows it and calls notifyDataSetChanged.
 */
public class GalleryProfileSlideAdapter extends PagerAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	FragmentActivity activity;
	DisplayImageOptions options;
	ImageLoadingListener imageListener;
	DisplayMetrics metrics;
	List<ImageSlider> images;

	public GalleryProfileSlideAdapter(FragmentActivity activity, List<ImageSlider> images) {
		this.activity = activity;
		this.images = images;
		// Pictures are kept in memory and on disk, so swiping back to a page needn't download it
		// again.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
		// One listener serves all pages, and its URL set is static, so each picture fades in only
		// the first time it is shown in the process.
		imageListener = new ImageDisplayListener();
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		View view = activity.getLayoutInflater().inflate(R.layout.sl_image, container, false);
		ImageView mImageView = (ImageView) view.findViewById(R.id.image_display);
		mImageView.getLayoutParams().width = metrics.widthPixels;
		mImageView.getLayoutParams().height = metrics.widthPixels;
		// A page recreated after destroyItem loads its picture again, served from the caches.
		imageLoader.displayImage(images.get(position).getImageUrl(), mImageView, options, imageListener);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
