/*
 * Renders search results as rows with the user's name and a circular avatar loaded asynchronously.
 * Every row comes from a fresh inflation, and the shared ImageLoader singleton fetches the avatar
 * with the options built in the constructor. A null entry in the list produces an empty row, and
 * no click handling is set here.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

public class ListUserSearchAdapter extends ArrayAdapter<Face> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<Face> arrayFace;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;

	public ListUserSearchAdapter(Context context, int textViewResourceId, ArrayList<Face> arrayFace) {
		super(context, textViewResourceId, arrayFace);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayFace = arrayFace;

		// Same options as the other avatar adapters, RGB_565 decoding with memory and disk
		// caching. They are passed on each request because the singleton keeps only its first
		// configuration.
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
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

		Face face = arrayFace.get(position);
		if(face != null) {
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			txtName.setText(face.getName());
			
			CircleImageView imgAvatar = (CircleImageView) v.findViewById(R.id.imgAvatar);
			ImageAware imageAware = new ImageViewAware(imgAvatar, false);
            // There is no fallback drawable here, so a null or literal "null" URL is handed to the
            // loader as it is.
            imageLoader.displayImage(face.getAvatar(), imageAware, defaultOptions);
		}
		
		return v;
	}

}
