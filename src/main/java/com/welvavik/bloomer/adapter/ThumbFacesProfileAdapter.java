/*
 * Supplies the profile screen's grid of face thumbnails. Each Face row is inflated, sized to a
 * square one third of the screen wide, and its photo is loaded through the shared image loader
 * with memory and disk caching. Drag events go to ThumbFaceProfileReceiveFlowerListener, which
 * also receives the enclosing ScrollView. A click opens GalleryPictureProfileActivity for a
 * result, passing the whole list serialized as JSON together with the tapped position.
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
import android.widget.ScrollView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.Class.ThumbFaceProfileReceiveFlowerListener;
import com.welvavik.bloomer.GalleryPictureProfileActivity;
import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.R;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class ThumbFacesProfileAdapter extends ArrayAdapter<Face> {
	private Context context;
	private FrameLayout frameSelectFlower;
	private FrameLayout backgroundTranparent;
	private GridView gridView;
	/**
	 * This scroll container is used only as an argument to each row's drag listener.
	 */
	private ScrollView scrollView;
	private int textViewResourceId;
	private ArrayList<Face> arrayRace;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	ImageLoadingListener imageListener;
	ImageLoaderConfiguration configPhoto;
	DisplayMetrics metrics;
	LinearLayout.LayoutParams layoutParams;

	public ThumbFacesProfileAdapter(Context context, int textViewResourceId,
			ArrayList<Face> arrayRace,FrameLayout frameSelectFlower, GridView gridView, ScrollView scrollView, FrameLayout backgroundTranparent) {
		super(context, textViewResourceId, arrayRace);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayRace = arrayRace;
		this.frameSelectFlower = frameSelectFlower;
		this.gridView = gridView;
		this.scrollView = scrollView;
		this.backgroundTranparent = backgroundTranparent;
		imageListener = new ImageDisplayListener();
		
		DisplayImageOptions defaultOptionsPhoto = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();
        
        configPhoto = new ImageLoaderConfiguration.Builder(
        		context.getApplicationContext())
        		.defaultDisplayImageOptions(defaultOptionsPhoto)
        		.build();
        metrics = context.getResources().getDisplayMetrics();
        // Both sides are widthPixels / 3, so a 720 px wide screen gives 240 x 240 thumbnails, with
        // any remainder truncated.
        layoutParams  = new LinearLayout.LayoutParams(metrics.widthPixels/3,metrics.widthPixels/3);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated from the constructor's layout id on every call, and convertView
		// is not consulted.
		View v = inflater.inflate(textViewResourceId, null);
		
		final Face face = arrayRace.get(position);

		// A null entry returns the inflated layout without an image or any listeners.
		if (face != null) {
			
			ImageView imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
			imgPhoto.setLayoutParams(layoutParams);

			DisplayImageOptions optionsPhoto = new DisplayImageOptions.Builder()
           .cacheInMemory(true)
           .cacheOnDisk(true)
           .build();
					
			ImageLoader.getInstance().displayImage(face.getPhoto(), imgPhoto,optionsPhoto,imageListener);
			
			// This row's position, face id, post id, both overlay frames, the grid, the scroll
			// view and the screen width are captured when the listener is created.
			imgPhoto.setOnDragListener(new ThumbFaceProfileReceiveFlowerListener(context,position,face.getId(), face.getPostId(),
					frameSelectFlower,gridView, scrollView, backgroundTranparent, metrics.widthPixels));
			
			imgPhoto.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {

	            	Intent gallery = new Intent(context, GalleryPictureProfileActivity.class);
	            	// The entire backing list is serialized with Gson, so the gallery receives
	            	// every face, and the tapped position tells it which index to open at. The
	            	// context must be a FragmentActivity for the cast below, and the result
	            	// returns under MyProfileActivity's gallery request code.
	            	gallery.putExtra("array_face", new Gson().toJson(arrayRace));
	            	gallery.putExtra("uid", face.getId());
	            	gallery.putExtra("name", face.getName());
	            	gallery.putExtra("position", position);
	            	((FragmentActivity) context).startActivityForResult(gallery, MyProfileActivity.FLAG_ACTIVITY_GALLERY);	
				}
			});
		}
		return v;
	}
}
