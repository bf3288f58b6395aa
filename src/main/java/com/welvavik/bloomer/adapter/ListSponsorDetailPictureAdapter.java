/*
 * Shows one avatar image per Face, loaded asynchronously through the shared ImageLoader, with
 * corner rounding applied as each bitmap is displayed. The constructor builds the display options
 * and initialises the singleton. getView passes those options on every request, so the rounding
 * holds even if another adapter initialised the loader first.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ListSponsorDetailPictureAdapter extends ArrayAdapter<Face> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<Face> arraySponsor;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;

	public ListSponsorDetailPictureAdapter(Context context, int textViewResourceId, ArrayList<Face> arraySponsor) {
		super(context, textViewResourceId, arraySponsor);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arraySponsor = arraySponsor;
		
		defaultOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(50))
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		imageLoader.init(config);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(textViewResourceId, null);

		Face face = arraySponsor.get(position);
		if(face != null) {
			ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
			
			// The plain ImageView is handed to the loader directly, unlike the adapters that wrap
			// it in ImageViewAware.
			imageLoader.displayImage(face.getAvatar(), imgAvatar, defaultOptions);
		}
		
		return v;
	}

}
