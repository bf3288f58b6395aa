/*
 * Turns each incoming GCM message into a status-bar notification. onHandleIntent runs on the
 * IntentService worker thread and logs the extras. It then posts the notification work to a
 * Handler created in onCreate, which runs on the main thread. The wakeful intent is completed
 * right after posting, possibly before the posted runnable runs. The message type decides which
 * screen a tap opens.
 */
package com.welvavik.bloomer.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.welvavik.bloomer.ChatActivity;
import com.welvavik.bloomer.DetailPictureActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.RaceActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmMessageHandler extends IntentService {

	private Handler handler;
	/**
	 * These fields are overwritten by each posted runnable with values from the latest message.
	 */
	int uid;
	String post_id;
	String type;
	public final static String ACTION_MyUpdate = "UPDATE";
	public final static String EXTRA_KEY_UPDATE = "EXTRA_UPDATE";
	public final static String ACTION_CHAT = "CHAT";
	String action;

	public GcmMessageHandler() {
		super("GcmMessageHandler");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(getApplicationContext());
		gcm.getMessageType(intent);
		Log.e("T", GcmMessageHandler.bundle2string(extras));
		showNotification(extras);
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void showNotification(final Bundle extras) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Context context = getApplicationContext();
				NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				final CharSequence alert_title = extras.getString("screen_name");
				final CharSequence text = extras.getString("message");
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(
						R.drawable.icon_xinh, text, System.currentTimeMillis());
				PendingIntent contentIntent = null;
				type = extras.getString("type");
				// "bGFPost", "bCOMPost" and "upPic" open DetailPictureActivity with uid, post_id
				// and name. "bCC" and "chat" open ChatActivity with uid and user_name. Any other
				// type, or a missing one, opens RaceActivity. uid must be a decimal integer
				// string.
				if (type != null) {
					if (type.equals("bGFPost") || type.equals("bCOMPost")
							|| type.equals("upPic")) {
						uid = Integer.parseInt(extras.getString("uid"));
						post_id = extras.getString("post_id");
						Intent intent = new Intent(context,
								DetailPictureActivity.class);
						intent.putExtra("uid", uid);
						intent.putExtra("post_id", post_id);
						intent.putExtra("name", extras.getString("screen_name"));
						// Because the request code is always 0 with FLAG_UPDATE_CURRENT, every
						// message reuses one pending intent, and its extras are replaced by the
						// latest message's.
						contentIntent = PendingIntent.getActivity(context, 0,
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					if (type.equals("bCC") || type.equals("chat")) {
						uid = Integer.parseInt(extras.getString("uid"));
						Intent intent = new Intent(context, ChatActivity.class);
						intent.putExtra("uid", uid);
						intent.putExtra("user_name", extras.getString("screen_name"));
						contentIntent = PendingIntent.getActivity(context, 0,
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
				}

				// Set the info for the views that show in the notification
				// panel.

				if (contentIntent == null) {
					contentIntent = PendingIntent.getActivity(context, 0,
							new Intent(context, RaceActivity.class), 0);
				}
				notification.setLatestEventInfo(context, alert_title, text,
						contentIntent);
				// Send the notification.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// Because the notification id is always 0, a new message replaces the one on
				// screen instead of adding another. FLAG_AUTO_CANCEL removes it when tapped.
				mNM.notify(0, notification);
			}
		});
	}

	/**
	 * Formats a bundle for logging. For example, keys type=chat and uid=5 give "Bundle{ type =>
	 * chat; uid => 5; }Bundle", with keys in keySet order. A null bundle returns null.
	 */
	public static String bundle2string(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		String string = "Bundle{";
		for (String key : bundle.keySet()) {
			string += " " + key + " => " + bundle.get(key) + ";";
		}
		string += " }Bundle";
		return string;
	}
}
