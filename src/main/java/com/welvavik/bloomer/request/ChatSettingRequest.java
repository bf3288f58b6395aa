/*
 * Fetches another user's profile from account/profile.fetch to decide whether chat is open. If
 * is_chat is true it opens ChatActivity for that user. Otherwise it builds a message saying how
 * many more flowers are needed and passes it to showMessageErrorChat.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.welvavik.bloomer.ChatActivity;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatSettingRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "account/profile.fetch";
	private int uid;
	private String username;
	LoadingDialog loading;

	Handler handler = new Handler();

	public ChatSettingRequest(Context context, int uid, String username) {
		this.context = context;
		this.uid = uid;
		this.username = username;

		loading = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token + "&user_id="
				+ String.valueOf(uid));
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		loading.dismissLoadingDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void doSuccessFunction(JSONObject result) throws JSONException {
		JSONObject user = result.getJSONObject("user");
		boolean is_chat = user.getBoolean("is_chat");
		if (is_chat) {
			// The uid and user_name extras carry the constructor arguments, not values from the
			// reply.
			Intent chat = new Intent(context, ChatActivity.class);
			Bundle b = new Bundle();
			b.putInt("uid", uid);
			b.putString("user_name", username);
			chat.putExtras(b);
			context.startActivity(chat);
		} else {
			// Gender 0 selects "her" and any other value selects "him". With remain_flower "5",
			// the text reads "Want to chat with her?\nJust give her 5 \nmore flowers!".
			if (user.getInt("gender") == 0) {
				showMessageErrorChat("Want to chat with her?\n"
						+ "Just give her "
						+ user.getString("remain_flower")
						+ " \n"
						+ "more flowers!");
			} else {
				showMessageErrorChat("Want to chat with him?\n"
						+ "Just give him "
						+ user.getString("remain_flower")
						+ " \n"
						+ "more flowers!");
			}
		}
	}

	/**
	 * Empty hook; the message is shown only if a subclass overrides it.
	 */
	protected void showMessageErrorChat(String string) {
		
	}

	/**
	 * Multiplies by the screen density and truncates: 16 dp at density 2.0 gives 32 px, and 3 dp
	 * at density 1.5 gives 4.5, which truncates to 4.
	 */
	public int pxFromDp(final float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

}
