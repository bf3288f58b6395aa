/*
 * Shows a grid of photo thumbnails for a set of Faces so banner photos can be picked in
 * ChooseBannerActivity. Each thumbnail is forced to a square one third of the screen width and
 * loaded through the shared ImageLoader. When it is tapped while its check mark is hidden, the
 * photo's id and URL go to the activity's addBanner. The adapter holds the activity itself, not a
 * plain Context, because it calls back into it.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvavik.bloomer.ChooseBannerActivity;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ThumbFacesChooseBannerAdapter extends ArrayAdapter<Face> {
	private ChooseBannerActivity chooseBannerActivity;
	private int textViewResourceId;
	private ArrayList<Face> arrayRace;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	ImageLoadingListener imageListener;
	DisplayMetrics metrics;
	RelativeLayout.LayoutParams layoutParams;

	public ThumbFacesChooseBannerAdapter(ChooseBannerActivity chooseBannerActivity, int textViewResourceId, ArrayList<Face> arrayRace) {
		super(chooseBannerActivity, textViewResourceId, arrayRace);
		this.chooseBannerActivity = chooseBannerActivity;
		this.textViewResourceId = textViewResourceId;
		this.arrayRace = arrayRace;
		
		imageListener = new ImageDisplayListener();
		defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(chooseBannerActivity.getApplicationContext())
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		imageLoader.init(config);
		// Screen width is read once, at construction. Integer division makes a 1080-pixel width
		// into 360 by 360, and a 1081-pixel width into 360 as well.
		metrics = chooseBannerActivity.getResources().getDisplayMetrics();
		// square thumbnails, three per screen width
		layoutParams = new RelativeLayout.LayoutParams(
		metrics.widthPixels/3, 
		metrics.widthPixels/3);
		
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = 
				(LayoutInflater) chooseBannerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(textViewResourceId, null);

		final Face face = arrayRace.get(position);
		if(face != null) {
			ImageView imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
			// The same LayoutParams object is set on every thumbnail, so changing it affects all
			// rows at once.
			imgPhoto.setLayoutParams(layoutParams);
			imageLoader.displayImage(face.getPhoto(), imgPhoto, defaultOptions, imageListener);
			final ImageView imgChecked = (ImageView) v.findViewById(R.id.imgChecked);
			
			imgPhoto.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only a GONE check mark triggers addBanner; VISIBLE or INVISIBLE both make
					// the tap do nothing. This adapter never changes the mark's visibility itself.
					if(imgChecked.getVisibility() == View.GONE) {
						chooseBannerActivity.addBanner(face.getPhotoId(), face.getPhoto());
					}
				}
			});
		}
		
		return v;
	}
}
