/*
 * Shows the user's notifications in a list that pages in more from the server when it is scrolled
 * to its end, and shows chat alerts in the action bar while the screen is in front.
 * getNotification marks loading and sends a NotificationRequest with the last loaded notification
 * id as cursor. The results come back through updateList, which appends entries or, on an empty
 * page, records the time so further loads wait 3 minutes. A ChatNotificationBroadcastReceiver
 * bound to the action bar's count and type labels is registered for "CHAT" intents in onResume and
 * unregistered in onStop.
 */
package com.welvavik.bloomer;

import android.app.ActionBar;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Notification;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListNotificationAdapter;
import com.welvavik.bloomer.request.NotificationRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListNotificationActivity extends DefaultAuthActivity {

	private ListNotificationAdapter listNotificationAdapter;
	private ListView listView;
    private Boolean loading = false;
    private long lastUpdated = 0;
    private ArrayList<Notification> arrayNotification;
    private TextView txtNumberNotification;
    private TextView txtNotificationType;
    private IntentFilter intentFilter;
    private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_notification);
        // Slides in from the left; onBackPressed plays the matching slide back out.
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar_list_notification);
        View actionBarView = getSupportActionBar().getCustomView();
        // Must run before the receiver is built, since the receiver takes the two labels found
        // here.
        findViewActionBar(actionBarView);
        listView = (ListView) findViewById(R.id.listView);
        arrayNotification = new ArrayList<Notification>();
        listNotificationAdapter = new ListNotificationAdapter(this, R.layout.item_list_notification, arrayNotification);
        listView.setAdapter(listNotificationAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // not use
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With an empty list both lastItem and totalItemCount are 0, so the check passes
                // and the first page is requested.
                int lastItem = firstVisibleItem + visibleItemCount;

                // load more at the end of the list, at most every 3 minutes after an empty result
                if (!loading && lastItem == totalItemCount && ((System.currentTimeMillis() - lastUpdated) > 180000L)) {
                    getNotification();
                }
            }
        });

        chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(txtNumberNotification, txtNotificationType);
        intentFilter = new IntentFilter("CHAT");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

    @Override
    protected void onResume() {
        // Registered on every resume and paired with the unregister in onStop.
        registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
        super.onResume();
    }

    private void getNotification() {
		loading = true;
		String notification_id = "";
		if (!arrayNotification.isEmpty()) {
			// The last loaded id is the cursor for the next page; an empty string asks for the
			// first page.
			notification_id = arrayNotification.get(arrayNotification.size() - 1).getNotificationId();
		}
		// Its doMainFunction requests again, using the last id at that moment, before running the
		// base behavior.
		NotificationRequest notificationRequest = new NotificationRequest(this, notification_id) {
			@Override
			protected void doMainFunction() {
				ListNotificationActivity.this.getNotification();
				super.doMainFunction();
			}
		};
		notificationRequest.execute();
	}

	public void updateList(JSONArray jsonArrayNotification) {
		loading = false;
		// An empty page only stamps the time and adds nothing.
		if (jsonArrayNotification.length() == 0) {
			lastUpdated = System.currentTimeMillis();
		} else {
			// The try wraps the whole loop, so a JSON error stops the remaining entries and skips
			// the refresh, while entries already added stay in the list.
			try {
				for (int i = 0; i < jsonArrayNotification.length(); i++) {
					JSONObject notificationObject = jsonArrayNotification.getJSONObject(i);
					Notification notification = new Notification();
					long time = notificationObject.getLong("timestamp");
					notification.setTime(time);
					String notification_id = notificationObject.getString("notification_id");
					notification.setNotificationId(notification_id);
					// screen_name and user_id are optional and stay null when missing, and the
					// avatar is set only when present; timestamp, notification_id, message and
					// type are required.
					String name = null;
					if (notificationObject.has("screen_name"))
						name = notificationObject.getString("screen_name");
					String message = notificationObject.getString("message");
					String id = null;
					if (notificationObject.has("user_id"))
						id = notificationObject.getString("user_id");
					String type = notificationObject.getString("type");
					if (notificationObject.has("avatar")) {
						String avatar = notificationObject.getString("avatar");
						notification.setAvatar(avatar);
					}
					notification.setName(name);
					notification.setId(id);
					notification.setContent(message);
					notification.setType(type);
					if (notificationObject.has("post_id"))
						notification.setPostId(notificationObject.getString("post_id"));
					arrayNotification.add(notification);
				}
				listNotificationAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    private void findViewActionBar(View view) {
        ImageButton btnSetting = (ImageButton) view.findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setting = new Intent(ListNotificationActivity.this, SettingsActivity.class);
                startActivity(setting);
            }
        });
        txtNumberNotification = (TextView) view.findViewById(R.id.txtNumberNotification);
        txtNotificationType = (TextView) view.findViewById(R.id.txtNotificationType);
        ImageButton btnAnnounce = (ImageButton) view.findViewById(R.id.btnAnnounce);
        btnAnnounce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtNumberNotification.setVisibility(View.GONE);
                // Any tap hides the count, but the chat list opens only when the last alert type
                // is CHAT; the type is then cleared so the next tap does not reopen it.
                if (txtNotificationType.getText().toString().equals("CHAT")) {
                    txtNotificationType.setText(null);
                    Intent chatList = new Intent(ListNotificationActivity.this, ListChatActivity.class);
                    startActivity(chatList);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guards the unregister against a receiver that was never created.
        if (chatNotificationBroadcastReceiver != null) {
            unregisterReceiver(chatNotificationBroadcastReceiver);
        }
    }
}
