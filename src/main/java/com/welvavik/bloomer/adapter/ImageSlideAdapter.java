/*
 * Feeds a ViewPager with image slides sized to the screen width. When the first list entry is
 * null, the pager runs in profile mode. Page 0 is then an info card with avatar, name and flower
 * text, and the remaining pages use the profile image layout. Otherwise every page uses the plain
 * image layout, and tapping a page triggers a click on the given avatar view, if one was passed.
 * Pages are added to the container in instantiateItem and removed in destroyItem, and each page
 * view is its own key object.
 */
package com.welvavik.bloomer.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.fragment.SliderFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ImageSlideAdapter extends PagerAdapter {

	ImageLoader imageLoader = ImageLoader.getInstance();
	Context context;
	DisplayImageOptions options;
	ImageLoadingListener imageListener;
	DisplayMetrics metrics;

	SliderFragment sliderFragment;

	List<ImageSlider> images;

	private CircleImageView avatarNumberOne;

	private String name;
	private String flower;
	private String avatar;
	private int color;

	private boolean slide_profile = false;

	/**
	 * context must be an Activity, because the constructor casts it to read display metrics.
	 * products must hold at least one entry, because index 0 is read.
	 */
	public ImageSlideAdapter(Context context, List<ImageSlider> products,
			CircleImageView avatarNumberOne, String name, String flower,
			String avatar, int color) {

		this.context = context;
		this.images = products;
		this.avatarNumberOne = avatarNumberOne;
		this.name = name;
		this.flower = flower;
		this.avatar = avatar;
		this.color = color;
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
		imageListener = new ImageDisplayListener();
		// init is called on the shared loader. If the loader was already initialized, the library
		// keeps its first configuration.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this.context));
		metrics = new DisplayMetrics();

		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// a null first entry marks a profile slider with an info page first
		if (images.get(0) == null)
			slide_profile = true;

	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is identified by its own View, which instantiateItem returns as the key.
		return view == object;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {

		final ImageView mImageView;
		final View view;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);

		// Only position 0 with a null entry becomes the info page; that null is never dereferenced
		// because this branch handles it.
		if (position == 0 && images.get(position) == null) {

			view = inflater.inflate(R.layout.sl_info_profile, container, false);

			LinearLayout mainContent = (LinearLayout) view
					.findViewById(R.id.mainContent);
			// On a 1080 px screen the card is 1080 by 648 px (1080*3/5), the same height as the
			// image pages. The avatar is 270 px square (1080/4).
			mainContent.setLayoutParams(new LinearLayout.LayoutParams(
					metrics.widthPixels, metrics.widthPixels * 3 / 5));

			CircleImageView avatar = (CircleImageView) view
					.findViewById(R.id.avatar);

			avatar.getLayoutParams().width = metrics.widthPixels / 4;
			avatar.getLayoutParams().height = metrics.widthPixels / 4;
			avatar.setBorderColor(color);
			imageLoader.displayImage(this.avatar, avatar, options, imageListener);

			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(this.name);

			TextView flower = (TextView) view.findViewById(R.id.flower);
			flower.setText(this.flower);

		} else {

			// In profile mode every entry after the first must be non-null, since getImageCropUrl
			// is called on it below.
			if (slide_profile) {
				view = inflater
						.inflate(R.layout.sl_image_profile, container, false);
			} else {
				view = inflater.inflate(R.layout.sl_image, container, false);
				// Tapping a plain slide forwards to the avatar view's click handling. When no
				// avatar view was passed, the slide gets no click listener.
				if (avatarNumberOne != null) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							avatarNumberOne.performClick();
						}
					});
				}
			}

			mImageView = (ImageView) view.findViewById(R.id.image_display);

			mImageView.getLayoutParams().width = metrics.widthPixels;
			mImageView.getLayoutParams().height = metrics.widthPixels * 3 / 5;

			imageLoader.displayImage(images.get(position).getImageCropUrl(),
					mImageView, options, imageListener);

		}

		// The pager requires instantiateItem to attach the page itself; destroyItem removes it
		// again.
		container.addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
