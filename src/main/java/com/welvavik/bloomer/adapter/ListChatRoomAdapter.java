/*
 * Lists chat rooms with one row per Chat: name, a preview built by StringUtils.getShortString with
 * 50, avatar, an online marker and a relative time label. Rooms whose getRead is 0 show the
 * preview in bold. getTime turns a Unix time in seconds or milliseconds into seconds, minutes or
 * hours ago. Once the time is a day or more old, it becomes a calendar date in GMT+7.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Chat;
import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.utils.StringUtils;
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

public class ListChatRoomAdapter extends ArrayAdapter<Chat> {

	ImageLoader imageLoader = ImageLoader.getInstance();

	private ArrayList<Chat> arrayChat;

	private Context context;
	private int textViewResourceId;

	DisplayImageOptions defaultOptions;

	public ListChatRoomAdapter(Context context, int textViewResourceId,
			ArrayList<Chat> arrayChat) {
		super(context, textViewResourceId, arrayChat);

		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayChat = arrayChat;
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build();
		imageLoader.init(config);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);

		// Each row is inflated anew, so the hidden preview, bold type and visible marker set below
		// never carry over to another position.
		View v = inflater.inflate(textViewResourceId, null);

		Chat chat = arrayChat.get(position);

		if (chat != null) {

			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			txtName.setText(chat.getName());

			TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
			// With no content the preview is hidden, and the bold setting below still applies to
			// that hidden view.
			if (chat.getContent() != null)
				txtContent.setText(StringUtils.getShortString(
						chat.getContent(), 50));
			else
				txtContent.setVisibility(View.GONE);

			CircleImageView imgAvatar = (CircleImageView) v
					.findViewById(R.id.imgAvatar);
			ImageAware imageAware = new ImageViewAware(imgAvatar, false);
			imageLoader.displayImage(chat.getAvatar(), imageAware,
					defaultOptions);

			if (chat.getRead() == 0) {
				txtContent.setTypeface(null, Typeface.BOLD);
			}

			// imgUnRead is made visible only when getOline is true; otherwise it stays as the
			// layout defines it.
			if (chat.getOline()) {
				CircleImageView imgUnRead = (CircleImageView) v
						.findViewById(R.id.imgUnRead);
				imgUnRead.setVisibility(View.VISIBLE);
			}

			TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
			txtTime.setText(getTime(chat.getTime()));

		}

		return v;
	}

	private String getTime(long time) {

		// now is in whole seconds, so time is brought to seconds as well before taking the
		// difference.
		long now = System.currentTimeMillis() / 1000;

		// 13 digits means the time is in milliseconds
		if (String.valueOf(time).length() == 13)
			time /= 1000;

		// A time in the future gives a negative difference, which is under 60 and prints as
		// negative seconds.
		int timeISO = (int) (now - time);

		if (timeISO < 60) {

			return timeISO + " seconds ago";

		} else {

			// Integer division truncates. 150 s gives 2 mins ago, and 7300 s gives 121 minutes and
			// then 2 hours ago.
			timeISO /= 60;
			if (timeISO < 60) {

				return timeISO + " mins ago";

			} else {

				timeISO /= 60;
				if (timeISO < 24) {

					return timeISO + " hours ago";

				} else {

					// time is in seconds here, so it is scaled back to milliseconds before the
					// Date is built.
					Timestamp stamp = new Timestamp(time * 1000);
					Date date = new Date(stamp.getTime());

					SimpleDateFormat sdf = new SimpleDateFormat(
							"d MMMM yyyy");
					// The zone is a fixed GMT+7, not the device zone. The text is the day number,
					// full month name and four-digit year.
					sdf.setTimeZone(TimeZone.getTimeZone("GMT+7"));
					return sdf.format(date);

				}

			}
		}

	}
}
