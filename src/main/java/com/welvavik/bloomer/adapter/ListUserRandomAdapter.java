/*
 * Builds circular avatars for a set of Faces, each sized to a square width given by the caller.
 * Every avatar is a drop target through a RamdomFaceReceiveFlowerListener, which gets the row
 * position, the user id, the two overlay frames and the width. It is also a tap target that opens
 * OtherProfileActivity for that user. The two FrameLayouts are not touched here; they are only
 * handed on to each drop listener.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.Class.RamdomFaceReceiveFlowerListener;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ListUserRandomAdapter extends ArrayAdapter<Face> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<Face> arrayFace;
	/**
	 * Side length in pixels, applied to both width and height of every avatar so the avatars stay
	 * square.
	 */
	private int avatar_width;
	private FrameLayout frameSelectFlower;
	private FrameLayout backgroundTranparent;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	/**
	 * One listener instance is shared by every image request from this adapter.
	 */
	ImageLoadingListener imageListener;

	public ListUserRandomAdapter(Context context, int textViewResourceId, ArrayList<Face> arrayFace, int avatar_width, FrameLayout frameSelectFlower, FrameLayout backgroundTranparent) {
		super(context, textViewResourceId, arrayFace);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayFace = arrayFace;
		this.avatar_width = avatar_width;
		this.frameSelectFlower = frameSelectFlower;
		this.backgroundTranparent = backgroundTranparent;
		
		imageListener = new ImageDisplayListener();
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

		final Face face = arrayFace.get(position);
		if(face != null) {
			CircleImageView imgAvatar = (CircleImageView) v.findViewById(R.id.imgAvatar);
			// With checkActualViewSize false, ImageViewAware reads the size from these layout
			// params. Setting them before displayImage lets the decode target avatar_width.
			imgAvatar.getLayoutParams().width=avatar_width;
			imgAvatar.getLayoutParams().height=avatar_width;
			
			ImageAware imageAware = new ImageViewAware(imgAvatar, false);
			imageLoader.displayImage(face.getAvatar(), imageAware, defaultOptions, imageListener);
			
			// position is captured when the row is built, so the listener keeps that index even if
			// the list later changes.
			imgAvatar.setOnDragListener(
					new RamdomFaceReceiveFlowerListener(context, position, face.getId(), frameSelectFlower, backgroundTranparent, avatar_width));
			imgAvatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent modelProfile = new Intent(context, OtherProfileActivity.class);
					// Extras are named uid and name, unlike the chat screen, which reads
					// user_name.
					modelProfile.putExtra("uid", face.getId());
					modelProfile.putExtra("name", face.getName());
					context.startActivity(modelProfile);
				}
			});
		}
		
		return v;
	}

}
