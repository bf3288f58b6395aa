/*
 * Binds a list of Face posts to feed rows. Each row gets the photo, the avatar, the name, a
 * relative time and the flower text. The constructor takes the screen metrics once, and getView
 * uses them to size every photo. Row clicks open the detail, profile or comment screens, carrying
 * the Face's fields as intent extras. The static getDurationBreakdown turns epoch seconds into the
 * short age text shown in each row.
 */
package com.welvavik.bloomer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.ListFaceReceiveFlowerListener;
import com.welvavik.bloomer.DetailPictureActivity;
import com.welvavik.bloomer.FullCommentPostActivity;
import com.welvavik.bloomer.ProfileActivity;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ListFacesAdapter extends ArrayAdapter<Face> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<Face> arrayRace;
	/**
	 * Passed unchanged, together with the list view, to each row's drag listener.
	 */
	private FrameLayout frameSelectFlower;
	private ListView listView;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Screen metrics read once in the constructor; getView uses only widthPixels, to set the photo
	 * height.
	 */
	DisplayMetrics metrics;

	ImageLoaderConfiguration configPhoto;
	
	public ListFacesAdapter(Context context, int textViewResourceId,
			ArrayList<Face> arrayRace, FrameLayout frameSelectFlower, ListView listView) {

		super(context, textViewResourceId, arrayRace);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayRace = arrayRace;
		this.frameSelectFlower = frameSelectFlower;
		this.listView = listView;
		DisplayImageOptions defaultOptionsPhoto = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
				.build();
		configPhoto = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).defaultDisplayImageOptions(defaultOptionsPhoto).build();
	    
		// The context is cast to Activity to reach its WindowManager, so constructing the adapter
		// with a non-Activity context throws ClassCastException.
		metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every call inflates a fresh row from the layout id, so the rows share no view state.
		View v = inflater.inflate(textViewResourceId, null);
		final Face face = arrayRace.get(position);
		// A null entry returns the bare inflated layout with no data bound and no click handlers.
		if (face != null) {
			ImageView imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
			DisplayImageOptions optionsPhoto = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
			ImageAware imageAwarePhoto = new ImageViewAware(imgPhoto, false);
			ImageLoader.getInstance().displayImage(face.getPhoto(), imageAwarePhoto, optionsPhoto);
			// Drag events dropped on the photo go to a listener built from this row's position,
			// user id and post id.
			imgPhoto.setOnDragListener(new ListFaceReceiveFlowerListener(context, position, face.getId(), face.getPostId(), frameSelectFlower, listView));
			// Setting the height to the screen width makes the photo a full-width square when the
			// view also spans the screen width.
			imgPhoto.getLayoutParams().height = metrics.widthPixels;
			imgPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent detailPicture = new Intent(context, DetailPictureActivity.class);
					detailPicture.putExtra("uid", face.getId());
					detailPicture.putExtra("photo_id", face.getPhotoId());
					detailPicture.putExtra("post_id", face.getPostId());
					detailPicture.putExtra("avatar", face.getAvatar());
					detailPicture.putExtra("name", face.getName());
					detailPicture.putExtra("time", face.getTime());
					detailPicture.putExtra("flower", face.getFlower());
					// The photo tap and the report icon open the same detail screen with the same
					// extras; only this flag differs (false here, true for the report icon).
					detailPicture.putExtra("report", false);
					context.startActivity(detailPicture);
				}
			});
			ImageView imgAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
			// The avatar is drawn with corners rounded by 30 pixels and is cached in memory and on
			// disk.
			DisplayImageOptions optionsAvatar = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(30))
			   .cacheOnDisk(true).cacheInMemory(true)
		        .build();
			ImageAware imageAwareAvatar = new ImageViewAware(imgAvatar, false);
			ImageLoader.getInstance().displayImage(face.getAvatar(), imageAwareAvatar, optionsAvatar);
			imgAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent modelProfile = new Intent(context, ProfileActivity.class);
					modelProfile.putExtra("uid", face.getId());
					context.startActivity(modelProfile);
				}
			});
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			txtName.setText(face.getName());
			TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
			// The stored time is treated as epoch seconds and turned into text such as "3h 12m" or
			// a dd/MM/yyyy date.
			txtTime.setText(getDurationBreakdown(face.getTime()));
			TextView txtFlower = (TextView) v.findViewById(R.id.txtFlower);
			txtFlower.setText(face.getFlower());
			ImageView imgComment = (ImageView) v.findViewById(R.id.imgComment);
			imgComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent fullComment = new Intent(context, FullCommentPostActivity.class);
					fullComment.putExtra("uid", face.getId());
					fullComment.putExtra("post_id", face.getPostId());
					context.startActivity(fullComment);
				}
			});
			ImageView imgReport = (ImageView) v.findViewById(R.id.imgReport);
			imgReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent detailPicture = new Intent(context, DetailPictureActivity.class);
					detailPicture.putExtra("uid", face.getId());
					detailPicture.putExtra("photo_id", face.getPhotoId());
					detailPicture.putExtra("post_id", face.getPostId());
					detailPicture.putExtra("avatar", face.getAvatar());
					detailPicture.putExtra("name", face.getName());
					detailPicture.putExtra("time", face.getTime());
					detailPicture.putExtra("flower", face.getFlower());
					detailPicture.putExtra("report", true);
					context.startActivity(detailPicture);
				}
			});
		}

		return v;
	}
	
	/**
	 * The argument is compared against System.currentTimeMillis() / 1000 and later multiplied by
	 * 1000, so it is epoch seconds.
	 */
	public static String getDurationBreakdown(int timestamp) {
		// Age in whole seconds, computed in int arithmetic.
		int seconds = (int) (System.currentTimeMillis() / 1000) - timestamp;
	    String s = "";
	    // A timestamp in the future gives an empty string.
	    if (seconds < 0)
	        return s;
	    // The date is used only when hours exceeds 24, which needs at least 90000 seconds; an age
	    // of 86400 to 89999 seconds still prints as "24h" plus minutes.
	    int hours = seconds / 3600;
	    // more than a day ago: show the date instead
	    if(hours > 24) {
	    	Calendar now = Calendar.getInstance();
	        // Get local timezone
	        TimeZone tz = TimeZone.getDefault();
	        now.add(Calendar.MILLISECOND, tz.getOffset(now.getTimeInMillis()));
	        // SimpleDateFormat formats in the device's default time zone, so the timestamp times
	        // 1000 is shown as a local calendar date.
	        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
	        Date currenTimeZone = new Date(((long)timestamp)*1000);
	        return formatter.format(currenTimeZone);
	    }
	    // Worked example: an age of 3725 seconds gives hours 1, so "1h". That leaves 125 seconds,
	    // so minutes 2 and "1h 2m". The remaining 5 seconds are dropped because s is no longer
	    // empty.
	    if (hours > 0)
	        s += (s.length() > 0 ? " " + String.valueOf(hours) : String.valueOf(hours)) + "h";
	    seconds -= hours * 60 * 60;

	    int minutes = seconds / 60;
	    if (minutes > 0)
	        s += (s.length() > 0 ? " " + String.valueOf(minutes) : String.valueOf(minutes)) + "m";
	    seconds -= minutes * 60;

	    // Seconds are shown only when hours and minutes are both zero; for example, 45 gives
	    // "45s".
	    if (s.length() == 0)
	        s += String.valueOf(seconds) + "s";

	    return s;
	}
	
	
	
}
