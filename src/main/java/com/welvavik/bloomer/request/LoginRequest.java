/*
 * Posts login credentials and acts on one of three outcomes in the server's status. On "success"
 * it saves the user's identity and tokens, opens RaceActivity and starts the chat notification
 * service if it is not already running. On "verified" it saves only the tokens and opens
 * ChooseGenderActivity, passing an avatar URL when one is given. Any other status shows the
 * server's message in the error TextView.
 */
package com.welvavik.bloomer.request;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloomer.ChooseGenderActivity;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.RaceActivity;
import com.welvavik.bloomer.services.ChatNotificationServices;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest extends AsyncTask<String, String, JSONObject> {
	private String url = Config.PRE_SERVER + "oauth/auth.authorize";
	private Context context;
	private JSONObject jsonobj;
	private TextView txrError;

	private LoadingDialog dialog;

	public LoginRequest(Context context, JSONObject jsonobj, TextView txrError) {
		this.context = context;
		this.jsonobj = jsonobj;
		this.txrError = txrError;
		dialog = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		dialog.showLoadingDialog();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		// The caller's JSON object is the POST body.
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {

		dialog.dismissLoadingDialog();
		try {
			String status = json.getString("status");

			if (status.equals("success")) {
				SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = sharedpreferences.edit();
				JSONObject jsonUser = json.getJSONObject("user");
				editor.putString("uid", jsonUser.getString("uid"));
				editor.putString("screen_name", jsonUser.getString("screen_name"));
				// num_flower is stored as a string here and is overwritten later by
				// ListGiveFlowerRequest under the same key.
				editor.putString("num_flower", jsonUser.getString("num_flower"));

				JSONObject jsonAuth = json.getJSONObject("auth");
				editor.putString("device_token", jsonAuth.getString("device_token"));
				editor.putString("access_token", jsonAuth.getString("access_token"));
				// gender is the only value stored as an int, so readers must use getInt.
				editor.putInt("gender", jsonUser.getInt("gender"));
				CipherCrypt cp = new CipherCrypt();
				// Both values are decrypted inside one try. If the first decryption fails, neither
				// key is written, but the other values are still committed below.
				try {
					String cridential = cp.decryptText(jsonAuth.getString("cridential_ejab"));
					editor.putString("cridential_ejab", cridential);
					String refresh_token = cp.decryptText(jsonAuth.getString("refresh_token"));
					editor.putString("refresh_token", refresh_token);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// commit finishes writing before RaceActivity starts, so the new screen can read
				// the tokens straight away.
				editor.commit();
				txrError.setVisibility(View.GONE);

				Intent raceIntent = new Intent(context, RaceActivity.class);

				JSONObject race = json.getJSONObject("race");
				boolean is_model = race.getBoolean("is_model");
				// Only model users get the extras irace and my_position=true; for everyone else
				// RaceActivity starts with no extras.
				if (is_model) {
					Bundle bundle = new Bundle();
					bundle.putInt("irace", race.getInt("irace"));
					bundle.putBoolean("my_position", true);
					raceIntent.putExtras(bundle);
				}

				context.startActivity(raceIntent);
				if( !checkChatNotificationService() )
				{
					// The cast requires the context to be a ContextWrapper, which every Activity
					// is; the service is started from its base context.
					context.startService(new Intent(((ContextWrapper) context).getBaseContext(), ChatNotificationServices.class ));
				}
			} else if (status.equals("verified")) {
				
				SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = sharedpreferences.edit();
				JSONObject jsonAuth = json.getJSONObject("auth");
				// In this branch refresh_token is stored as received, while the success branch
				// decrypts it first, and the uid is not saved.
				editor.putString("access_token", jsonAuth.getString("access_token"));
				editor.putString("refresh_token", jsonAuth.getString("refresh_token"));
				editor.commit();
				Intent chooseGenderIntent = new Intent(context, ChooseGenderActivity.class);

				if (jsonAuth.has("avatar")) {
					String avatar_url = jsonAuth.getString("avatar");
					// An empty avatar string is treated as absent, so ChooseGenderActivity gets no
					// avatar_url extra.
					if (avatar_url.length() > 0)
						chooseGenderIntent.putExtra("avatar_url", avatar_url);
				}

				context.startActivity(chooseGenderIntent);

			} else {
				JSONObject error = json.getJSONObject("error");
				String msg = error.getString("msg");
				txrError.setText(msg);
				txrError.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when a service with ChatNotificationServices' fully qualified class name
	 * appears in the ActivityManager's running-service list; Integer.MAX_VALUE asks for the whole
	 * list.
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
