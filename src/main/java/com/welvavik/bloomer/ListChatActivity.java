/*
 * Lists the user's chat rooms and opens ChatActivity when one is tapped. Each resume registers a
 * "CHAT" broadcast receiver, which holds the two notification TextViews from the action bar, and
 * fetches the rooms. After the room request's finish hook runs, an account settings request fills
 * the flower counter. updateList turns each room that has at least one roster entry into a Chat
 * row, taking its details from the first roster entry. onStop unregisters the receiver registered
 * in onResume.
 */
package com.welvavik.bloomer;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Chat;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListChatRoomAdapter;
import com.welvavik.bloomer.request.AccountSettingsRequest;
import com.welvavik.bloomer.request.RoomChatRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.bloomer.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListChatActivity extends DefaultAuthActivity {
	/*** Declare variable ***/
	private ListView listView;
	private ListChatRoomAdapter listChatAdapter;
	private ArrayList<Chat> arrayChat;
	private String access_token;
	private String device_token;
	private int my_id;
	/**
	 * Displays the "chatting" value taken from the account settings response.
	 */
	private TextView numFlower;
	private TextView txtNumberNotification;
	private TextView txtNotificationType;
	/**
	 * Built with the notification TextViews that findViewActionBar found.
	 */
	private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;
	private IntentFilter intentFilter;

	SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set type view
		this.setContentView(R.layout.activity_list_chat);

		// custom action bar
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		this.getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getSupportActionBar().setCustomView(R.layout.action_bar_list_chat);
		View actionBarView = this.getSupportActionBar().getCustomView();
		
		// Must run before the receiver is built, or the receiver would get null TextViews.
		this.findViewActionBar(actionBarView);

		// Get session information
		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		
		
		
		// init
		listView = (ListView) this.findViewById(R.id.listView);
		arrayChat = new ArrayList<Chat>();
		listChatAdapter = new ListChatRoomAdapter(ListChatActivity.this,
				R.layout.item_list_room_chat, arrayChat);
		listView.setAdapter(listChatAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Chat chat = arrayChat.get(position);
				Intent chatIntent = new Intent(ListChatActivity.this,
						ChatActivity.class);
				Bundle b = new Bundle();
				// The room id is kept as a string and parsed here; a non-numeric id throws
				// NumberFormatException.
				b.putInt("uid", Integer.parseInt(chat.getId()));
				b.putString("user_name", chat.getName());
				b.putInt("type_user", chat.getTypeUser());
				chatIntent.putExtras(b);
				startActivity(chatIntent);
			}
		});
		
		// The uid preference is stored as a string; if it is missing, "0" gives 0. The value is
		// compared with the blocker id in updateList.
		my_id = Integer.parseInt(sharedpreferences.getString("uid","0"));
		numFlower=(TextView)this.findViewById(R.id.numFlower);
		chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(
				txtNumberNotification, txtNotificationType);
		// The receiver only gets broadcasts with the "CHAT" action and the default category.
		intentFilter = new IntentFilter("CHAT");
		intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onResume() {
		// Registered on every resume and unregistered in onStop, so each registration has a
		// matching removal.
		registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
		getRoomChat();
		super.onResume();
	}

	private void getRoomChat() {
		RoomChatRequest roomChatRequest = new RoomChatRequest(ListChatActivity.this) {
			@Override
			protected void doMainFunction() {
				getRoomChat();
				super.doMainFunction();
			}
			
			@Override
			protected void doSuccessFunction(JSONObject json) throws JSONException {
				updateList(json.getJSONArray("rooms"));
				super.doSuccessFunction(json);
			}
			
			@Override
			protected void doAffterFinishFunction() {
				// The flower count is fetched only from this hook, so it follows the room request
				// rather than running alongside it.
				getFlowerChatSetting();
			}
		};
		roomChatRequest.execute();
	}

	protected void getFlowerChatSetting() {
		AccountSettingsRequest accountSettingsRequest = new AccountSettingsRequest(ListChatActivity.this) {
			@Override
			protected void doMainFunction() {
				getFlowerChatSetting();
				super.doMainFunction();
			}
			
			@Override
			protected void doSuccessFunction(JSONObject json) throws JSONException {
				// Reads the integer "chatting" from the "user" object and shows it as text.
				numFlower.setText(String.valueOf(json.getJSONObject("user").getInt("chatting")));
			}
			
			
		};
		accountSettingsRequest.execute();
	}
	
	/*** Update ListUser ***/
	public void updateList(JSONArray jsonArrayRoom) {
		// The list is rebuilt from scratch on every response, so rooms the server no longer
		// returns disappear.
		arrayChat.clear();
		try {
			for (int i = 0; i < jsonArrayRoom.length(); i++) {
				JSONObject room = jsonArrayRoom.getJSONObject(i);
				JSONArray rosters = room.getJSONArray("rosters");
				// A missing or JSON-null "message" leaves the row's content unset.
				JSONObject message = null;
				if (!room.isNull("message")) {
					message = room.getJSONObject("message");
				}

				// Rooms with an empty roster are skipped; for example, 3 rooms with one empty
				// roster give 2 rows.
				if (rosters.length() > 0) {
					Chat chat = new Chat();
					// The first roster entry supplies the name, id, online state, avatar and block
					// data for the row.
					JSONObject roster = rosters.getJSONObject(0);
					chat.setName(roster.getString("screen_name"));
					chat.setId(roster.getString("uid"));
					if (message != null) {
						// Newlines become spaces before the body is shortened with a limit of 50,
						// so a multi-line message previews on one line.
						chat.setContent(StringUtils.getShortString(message.getString("body").replace("\n", " "), 50));
					}
					chat.setRead(room.getInt("read"));
					chat.setOnline(roster.getBoolean("is_online"));
					chat.setAvatar(roster.getString("avatar"));
					chat.setTime(room.getLong("timestamp"));
					// The type is 0 when not blocked, 1 when the blocker is me and 2 otherwise;
					// with my_id 7, a blocker of 7 gives 1 and a blocker of 9 gives 2.
					// ChatActivity receives it as "type_user".
					boolean is_block = roster.getBoolean("is_block");
					if (is_block) {
						int blocker = roster.getInt("blocker");
						if (blocker == my_id) {
							chat.setTypeUser(1);
						} else {
							chat.setTypeUser(2);
						}
					} else {
						chat.setTypeUser(0);
					}
					arrayChat.add(chat);
				}
			}
			// Runs only if every room parsed; if one throws, the rows added before it stay in the
			// list but the adapter is not told.
			listChatAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	
	private void findViewActionBar(View view) {
		ImageButton btnSetting = (ImageButton) view.findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent setting = new Intent(ListChatActivity.this,
						SettingsActivity.class);
				startActivity(setting);

			}

		});
		txtNumberNotification = (TextView) view.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView) view.findViewById(R.id.txtNotificationType);
		
		ImageButton btnAnnounce = (ImageButton) view.findViewById(R.id.btnAnnounce);
		btnAnnounce.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping hides the badge. A type of "CHAT" is cleared and opens another
				// ListChatActivity; any other type opens the notification list.
				txtNumberNotification.setVisibility(View.GONE);
				if (txtNotificationType.getText().toString()
						.equals("CHAT")) {
					txtNotificationType.setText(null);
					Intent chatList = new Intent(ListChatActivity.this,
							ListChatActivity.class);
					startActivity(chatList);
				} else {
					Intent chatNotification = new Intent(ListChatActivity.this,
							ListNotificationActivity.class);
					startActivity(chatNotification);
				}
				
			}
		});

	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The receiver is set in onCreate, so this check only guards against its absence.
		if (chatNotificationBroadcastReceiver != null) {
			unregisterReceiver(chatNotificationBroadcastReceiver);
		}
	}

}
