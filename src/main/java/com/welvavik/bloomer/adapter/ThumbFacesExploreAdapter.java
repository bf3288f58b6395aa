/*
 * Supplies the explore screen's grid of face thumbnails. For each Face in the backing list it
 * inflates a row layout, sizes the image to a square one third of the screen wide, and loads the
 * photo through the shared Universal Image Loader instance with disk and memory caching. Each
 * thumbnail gets a drag listener and a click listener. The drag listener is handed the row
 * position, the face and post ids, both overlay frames, the grid and the screen width. A click
 * opens DetailPictureActivity for a result.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.Class.ThumbFaceReceiveFlowerListener;
import com.welvavik.bloomer.DetailPictureActivity;
import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ThumbFacesExploreAdapter extends ArrayAdapter<Face> {
	private Context context;
	private GridView gridView;
	private FrameLayout frameSelectFlower;
	private FrameLayout backgroundTranparent;
	private int textViewResourceId;
	/**
	 * The same list is passed to the ArrayAdapter superclass, and getView reads rows from this
	 * reference by position, so it must hold every index the adapter reports.
	 */
	private ArrayList<Face> arrayRace;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * One ImageDisplayListener instance serves every row's image load.
	 */
	ImageLoadingListener imageListener;
	ImageLoaderConfiguration configPhoto;
	DisplayMetrics metrics;
	LinearLayout.LayoutParams layoutParams;

	public ThumbFacesExploreAdapter(Context context, int textViewResourceId,
			ArrayList<Face> arrayRace,FrameLayout frameSelectFlower, GridView gridView, FrameLayout backgroundTranparent) {
		super(context, textViewResourceId, arrayRace);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayRace = arrayRace;
		this.frameSelectFlower =frameSelectFlower;
		this.gridView = gridView;
		this.backgroundTranparent = backgroundTranparent;
		imageListener = new ImageDisplayListener();
		
		DisplayImageOptions defaultOptionsPhoto = new DisplayImageOptions.Builder()
        .cacheOnDisk(true)
        .cacheInMemory(true)
        .build();
        
        configPhoto = new ImageLoaderConfiguration.Builder(
        		context.getApplicationContext())
        		.defaultDisplayImageOptions(defaultOptionsPhoto)
        		.build();
        metrics = context.getResources().getDisplayMetrics();
		// Shared by every row, these params make each thumbnail square at one third of the screen
		// width, so three fit across. On a 1080 px wide screen each is 360 x 360, and integer
		// division drops any remainder, so 1081 px also gives 360.
		layoutParams  = new LinearLayout.LayoutParams(metrics.widthPixels/3,metrics.widthPixels/3);

	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a fresh view from the layout id given to the constructor, with no
		// parent attached, which is why imgPhoto's layout params are set explicitly below.
		View v = inflater.inflate(textViewResourceId, null);
		
		final Face face = arrayRace.get(position);

		// A null entry yields the bare inflated layout, with no image and no drag or click
		// handling.
		if (face != null) {
			
			final ImageView imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
			imgPhoto.setLayoutParams(layoutParams);

			DisplayImageOptions optionsPhoto = new DisplayImageOptions.Builder()
	        .cacheOnDisk(true)
	        .cacheInMemory(true)
	        .build();
					
			// The loader fills imgPhoto asynchronously, using both disk and memory caching.
			ImageLoader.getInstance().displayImage(face.getPhoto(), imgPhoto,optionsPhoto,imageListener);
			
			// Drag events on this thumbnail go to a listener that captures this row's position,
			// the face's id and post id, the two overlay frames, the grid and the screen width in
			// pixels.
			imgPhoto.setOnDragListener(new ThumbFaceReceiveFlowerListener(context,position,face.getId(), face.getPostId(),
					frameSelectFlower,gridView,backgroundTranparent,metrics.widthPixels));
			
	    	imgPhoto.setOnClickListener(new View.OnClickListener() {	
	    	public void onClick(View v) {

	    	// The detail screen receives the face's fields as extras, with report fixed to false.
	    	// The context must be a FragmentActivity for the cast below, and the result returns to
	    	// it under MyProfileActivity's gallery request code.
	    	Intent detailPicture = new Intent(context, DetailPictureActivity.class);
        	detailPicture.putExtra("uid", face.getId());
        	detailPicture.putExtra("photo_id", face.getPhotoId());
        	detailPicture.putExtra("post_id", face.getPostId());
        	detailPicture.putExtra("avatar", face.getAvatar());
        	detailPicture.putExtra("name", face.getName());
        	detailPicture.putExtra("time", face.getTime());
        	detailPicture.putExtra("flower", face.getFlower());
        	detailPicture.putExtra("report", false);
        	
        	((FragmentActivity) context).startActivityForResult(detailPicture, MyProfileActivity.FLAG_ACTIVITY_GALLERY);
			}
		});

		}

		return v;
	}
}
