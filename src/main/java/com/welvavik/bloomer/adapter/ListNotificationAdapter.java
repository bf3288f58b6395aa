/*
 * Builds one list row per Notification, showing the avatar (loaded through the shared Universal
 * Image Loader, or a bundled drawable as a fallback), a date string from getTime, and the content
 * parsed as HTML. Tapping a row routes by the notification's type string. Chat-like types open
 * ChatActivity with the sender's numeric id and name, post-like types open DetailPictureActivity
 * with the post id, and any other type does nothing. The constructor must run before getView,
 * since it builds the display options that every image request passes explicitly.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavik.bloomer.ChatActivity;
import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.Notification;
import com.welvavik.bloomer.DetailPictureActivity;
import com.welvavik.bloomer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class ListNotificationAdapter extends ArrayAdapter<Notification> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<Notification> arrayNotification;
	/**
	 * Process-wide singleton; ImageLoader keeps only the configuration from its first init call,
	 * so defaultOptions is also passed explicitly on each displayImage.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;

	public ListNotificationAdapter(Context context, int textViewResourceId, ArrayList<Notification> arrayNotification) {
		super(context, textViewResourceId, arrayNotification);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayNotification = arrayNotification;

		// RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888, and
		// images are cached both in memory and on disk.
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
		// A fresh row is inflated on every call and convertView is not used, so the click listener
		// below is bound to this row's notification alone.
		View v = inflater.inflate(textViewResourceId, null);

		Notification notification = arrayNotification.get(position);
		if(notification != null) {
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			CircleImageView imgAvatar = (CircleImageView) v.findViewById(R.id.imgAvatar);
			// Both a missing avatar and the literal text "null" count as no avatar and get the
			// bundled drawable.
			if(notification.getAvatar() != null && !notification.getAvatar().equals("null")) {
				// Passing false tells the wrapper not to measure the view's actual size when
				// choosing the decode size.
				ImageAware imageAware = new ImageViewAware(imgAvatar, false);
				imageLoader.displayImage(notification.getAvatar(), imageAware, defaultOptions);
			} else {
				imgAvatar.setImageResource(R.drawable.icon_xinh);
			}
			txtName.setText(getTime(notification.getTime()));
			TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
			txtContent.setText(Html.fromHtml(notification.getContent()));
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String type = notification.getType();
					if(type.equals("bCC") || type.equals("chat")) {
						Intent intent = new Intent(context, ChatActivity.class);
						// getId is a string here and is parsed to int, so a non-numeric id throws
						// NumberFormatException when the row is tapped.
						intent.putExtra("uid", Integer.parseInt(notification.getId()));
						intent.putExtra("user_name", notification.getName());
						context.startActivity(intent);
					} else if(type.equals("bGFPost") || type.equals("bCOMPost") || type.equals("upPic")) {
						Intent intent = new Intent(context, DetailPictureActivity.class);
						intent.putExtra("post_id", notification.getPostId());
						context.startActivity(intent);
					}
					
				}
			});
		}
		
		return v;
	}
	/**
	 * Takes Unix seconds and multiplies by 1000 to get milliseconds. It then formats the day in
	 * GMT+7, using the default locale's month names. Example: 0 becomes 1970-01-01 07:00 in GMT+7,
	 * so it shows "01 January 1970" with an English locale.
	 */
	public static String getTime(long timestamp) {
		Timestamp stamp = new Timestamp(timestamp * 1000);
        Date date = new Date(stamp.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        String formattedDate = sdf.format(date);
        return formattedDate;
    }

}
