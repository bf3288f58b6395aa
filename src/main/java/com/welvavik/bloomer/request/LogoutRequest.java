/*
 * Ends the session on the server, then clears all local preferences, opens LoginActivity and stops
 * the chat notification service if it is running. The access token comes from the caller and the
 * device token from the given preferences. The same local cleanup also runs when the server
 * replies with error code 463 or 419. Any other error shows its message as a toast.
 */
package com.welvavik.bloomer.request;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.LoginActivity;
import com.welvavik.bloomer.services.ChatNotificationServices;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRequest extends AsyncTask<String, String, JSONObject> {
	private String url = Config.PRE_SERVER + "oauth/auth.logout";
	private Context context;
	private String access_token;
	SharedPreferences sharedpreferences;
	private LoadingDialog dialog;

	public LogoutRequest(Context context, String access_token, SharedPreferences sharedpreferences) {
		this.context = context;
		this.access_token = access_token;
		this.sharedpreferences = sharedpreferences;
		dialog = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		dialog.showLoadingDialog();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		// The device token is read when the task runs, while the access token was fixed when the
		// task was constructed.
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token + "&device_token=" + sharedpreferences.getString("device_token", ""));
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {

		dialog.dismissLoadingDialog();
		try {
			if (json.getString("status").equals("success")) {
				// With no uid saved, a successful logout changes nothing locally and opens no
				// screen.
				if (sharedpreferences.contains("uid")) {
					// Clear all data from SharedPreferences
					sharedpreferences.edit().clear().commit();

					// Starts after the preferences are cleared, so the login screen finds no saved
					// session.
					Intent loginIntent = new Intent(context, LoginActivity.class);
					context.startActivity(loginIntent);

					// stopService is called only when the service was found running.
					if( checkChatNotificationService() )
					{
						context.stopService(new Intent(((ContextWrapper) context).getBaseContext(), ChatNotificationServices.class ));
					}
				}

			} else {
				JSONObject error = json.getJSONObject("error");
				// Without a "code" key the error falls back to a plain toast of the message.
				if (error.has("code")) {
					// For these two codes the local session is cleared exactly as on success, but
					// without the uid check.
					if (error.getInt("code") == 463 || error.getInt("code") == 419)
					{
						// Clear all data from SharedPreferences
						sharedpreferences.edit().clear().commit();

						Intent loginIntent = new Intent(context, LoginActivity.class);
						context.startActivity(loginIntent);
			
						if( checkChatNotificationService() )
						{
							context.stopService(new Intent(((ContextWrapper) context).getBaseContext(), ChatNotificationServices.class ));
						}
						
					} else {
						// Any other code shows the server's message as a toast and leaves the
						// preferences intact.
						String msg = error.getString("msg");
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					String msg = error.getString("msg");
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same check as in LoginRequest: it matches ChatNotificationServices by its fully qualified
	 * class name among all running services.
	 */
	public boolean checkChatNotificationService() {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.welvavik.bloomer.services.ChatNotificationServices".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
