/*
 * Binds Face entries to rows of avatar, name and flower text. The constructor builds one set of
 * display options, rounded by 50 pixels and decoded as RGB_565, and initializes the shared
 * ImageLoader singleton with them. getView reuses those options for every avatar.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ListMySponsorAdapter extends ArrayAdapter<Face> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<Face> arrayFace;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Reused for every avatar load; these options set no memory or disk caching flags.
	 */
	DisplayImageOptions defaultOptions;
	
	public ListMySponsorAdapter(Context context, int textViewResourceId,
			ArrayList<Face> arrayFace ) {

		super(context, textViewResourceId, arrayFace);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayFace = arrayFace;
		defaultOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(50))
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
	    // Initialization acts on the process-wide ImageLoader instance, not on a copy owned by
	    // this adapter.
	    imageLoader.init(config);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; a null Face leaves it unbound.
		View v = inflater.inflate(textViewResourceId, null);
		Face face = arrayFace.get(position);
		if (face != null) {
			ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
			imageLoader.displayImage(face.getAvatar(), imgAvatar, defaultOptions);
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			txtName.setText(face.getName());
			TextView txtFlower = (TextView) v.findViewById(R.id.txtFlower);
			txtFlower.setText(face.getFlower());
		}
		return v;
	}

}
