/*
 * Fetches a chat connection session over HTTP GET in the background and hands the returned
 * auth_session to whichever caller started it. The task keeps the caller's Context and, on the
 * main thread, picks ChatActivity or ChatNotificationServices by exact simple class name, passing
 * the session on success or null on failure.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.welvavik.bloomer.ChatActivity;
import com.welvavik.bloomer.Class.BloomerJson;
import com.welvavik.bloomer.services.ChatNotificationServices;
import com.welvavik.bloomer.utils.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectChatRequest extends AsyncTask<String, String, JSONObject>{
	private String url = Config.PRE_SERVER_CHAT + "ajax/message.connect";
	private String header;
	private Context context;
	
	public ConnectChatRequest(Context context, String header) {
		this.context = context;
		this.header = header;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject json = BloomerJson.executeHttpGetJson(url,header);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// Logs at error level even on success, and prints the literal text null when no response
		// arrived; in that case nothing else runs.
		Log.e("Connect", json != null ? json.optString("status") : "null");
		if (json != null) {
			try {
				if(json.getString("status").equals("success")) {
					// Matching by simple class name means a subclass of either type matches
					// neither branch, so no session update happens for it.
					if (context.getClass().getSimpleName().equals("ChatActivity")){
						ChatActivity chatActivity = (ChatActivity) context;
						chatActivity.updateSession(json.getString("auth_session"));
					}
					else if (context.getClass().getSimpleName().equals("ChatNotificationServices")) {
						ChatNotificationServices chatNotificationServices = (ChatNotificationServices) context;
						chatNotificationServices.updateSession(json.getString("auth_session"));
					}
				} else {
					// On a non-success status the session is cleared with null; only the activity
					// also shows the server's error message as a toast.
					if (context.getClass().getSimpleName().equals("ChatActivity")) {
						Toast.makeText(((ContextWrapper)context).getBaseContext(), json.getJSONObject("error").getString("msg"), Toast.LENGTH_SHORT).show();
						((ChatActivity)context).updateSession(null);
					}
					else if (context.getClass().getSimpleName().equals("ChatNotificationServices")) {
						((ChatNotificationServices)context).updateSession(null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
