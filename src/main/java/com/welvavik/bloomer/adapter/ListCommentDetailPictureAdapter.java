/*
 * Shows comments as rows with a rounded avatar and the comment text, without the commenter's name,
 * inflating a fresh row from the given layout on each call.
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

import com.welvavik.bloomer.Class.Comment;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ListCommentDetailPictureAdapter extends ArrayAdapter<Comment> {

	ImageLoader imageLoader = ImageLoader.getInstance();

	private ArrayList<Comment> arrayComment;

	private Context context;
	private int textViewResourceId;

	DisplayImageOptions defaultOptions;

	public ListCommentDetailPictureAdapter(Context context, int textViewResourceId,
			ArrayList<Comment> arrayComment) {
		super(context, textViewResourceId, arrayComment);

		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayComment = arrayComment;
		// These options round corners with a 50 px radius and decode as RGB_565. Unlike
		// ListCommentAdapter, they turn on neither memory nor disk caching.
		defaultOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(50))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build();
		// If the shared loader was already initialized by another adapter, the library keeps that
		// earlier configuration.
		imageLoader.init(config);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated on every call, so nothing from an earlier position carries over.
		View v = inflater.inflate(textViewResourceId, null);

		// A null entry leaves the inflated layout without avatar or text.
		Comment comment = arrayComment.get(position);

		if (comment != null) {

			ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
			
			// Passing the options on each call keeps the rounding even when another adapter
			// configured the shared loader first.
			imageLoader.displayImage(comment.getAvatar(),imgAvatar, defaultOptions);
			
			TextView txtComment = (TextView) v.findViewById(R.id.txtComment);
			txtComment.setText(comment.getContent());
	

		}
		
		return v;
	}
}
