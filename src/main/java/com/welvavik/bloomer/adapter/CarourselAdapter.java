/*
 * Supplies the carousel library with photo items. The adapter hands the library a new PhotoItem
 * for each request. Each PhotoItem inflates item_carousel, finds its image and name views in
 * extractView, and fills them in update. Images load through the process-wide ImageLoader
 * singleton, which the item initializes with a default configuration only if nothing has done so
 * yet.
 */
package com.welvavik.bloomer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.Class.Photo;
import com.welvavik.bloomer.R;
import com.welvavik.carousel.library.CarouselAdapter;
import com.welvavik.carousel.library.CarouselItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public final class CarourselAdapter extends CarouselAdapter<Photo> {

	public CarourselAdapter(final Context context, final List<Photo> items) {
		super(context, items);
	}

	@Override
	public final CarouselItem<Photo> getCarouselItem(final Context context) {
		// Each call builds a separate PhotoItem, so carousel slots share no item state except the
		// ImageLoader singleton.
		return new PhotoItem(context);
	}

	public class PhotoItem extends CarouselItem<Photo> {

		private ImageView image;
		private TextView name;

		private Context context;

		public PhotoItem(final Context context) {
			super(context, R.layout.item_carousel);
			this.context = context;
			if (this.defaultOptions == null)
				this.defaultOptions = new DisplayImageOptions.Builder()
						.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
						.cacheInMemory(true).build();
			if (this.imageListener == null)
				this.imageListener = new ImageDisplayListener();
			// The loader is shared across the process, so initializing only when isInited is false
			// leaves any configuration set by other code in place.
			if (!this.imageLoader.isInited()) {
				final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
						context.getApplicationContext()).build();
				this.imageLoader.init(config);
			}

			this.metrics = new DisplayMetrics();
			this.metrics = context.getResources().getDisplayMetrics();

		}

		@Override
		public final void extractView(final View view) {
			image = (ImageView) view.findViewById(R.id.image);
			name = (TextView) view.findViewById(R.id.name);
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public final void update(final Photo photo) {

			// Sizes come from the screen width, not the view. On a 1080 px wide screen the image
			// is 720 px wide (1080*2/3) and 432 px tall (1080*6/15).
			image.getLayoutParams().width = metrics.widthPixels * 2 / 3;
			image.getLayoutParams().height = metrics.widthPixels * 6 / 15;

			// No image is requested when image_id is null or the literal text "null". The URL
			// actually loaded is photo.image, not image_id.
			if (photo.image_id != null && !photo.image_id.equals("null")) {
				imageLoader.displayImage(photo.image, image, defaultOptions,
						imageListener);
			}

			name.setText(photo.name);
		}

		/**
		 * This field initializer runs before the constructor body, so imageLoader is already set
		 * when isInited is checked there.
		 */
		ImageLoader imageLoader = ImageLoader.getInstance();
		ImageLoadingListener imageListener;
		DisplayImageOptions defaultOptions;

		DisplayMetrics metrics;

	}

}
