/*
 * Sends a GET to oauth/auth.expired with the stored tokens and calls the empty doMainFunction hook
 * on success or toasts the server's message on failure. It extends AsyncTask directly, so it has
 * none of AsyncTaskBase's token refresh, login redirect or finishing-activity check.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthExperiedRequest extends AsyncTask<String, String, JSONObject> {
	private String url = Config.PRE_SERVER + "oauth/auth.expired";
	private String access_token;
	private String device_token;
	private Context context;
	private SharedPreferences preferences;

	public AuthExperiedRequest(Context context, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
		// Tokens are captured at construction, so a token refreshed after that is not used by this
		// request.
		access_token = preferences.getString("access_token", "");
		device_token = preferences.getString("device_token", "");
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// A null reply, for example from a failed connection, ends the task with no feedback.
		if (result == null) {
			return;
		}
		try {
			if (result.getString("status").equals("success")) {
				doMainFunction();
			} else {
				JSONObject error = result.getJSONObject("error");
				String msg = error.getString("msg");
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void doMainFunction() {

	}
}
