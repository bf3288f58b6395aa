/*
 * Fetches the signed-in account's profile in the background and shows its flower balance.
 * doInBackground reads the access and device tokens from default shared preferences and passes
 * them as query parameters to JsonParser.getJSONFromUrl. onPostExecute then runs on the UI thread:
 * it writes user.your_num_flower into the given TextView and caches it under "num_flower", the key
 * the give-flower requests also update.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GetNumberFlowerRequest extends AsyncTask<String, String, JSONObject>{
	private String access_token;
	private String device_token;
	private String url = Config.PRE_SERVER + "account/profile.me";
	private Context context;
	private TextView txtNumberFlower;
	SharedPreferences sharedpreferences;
	
	public GetNumberFlowerRequest(Context context,TextView txtNumberFlower){
		this.context = context;
		this.txtNumberFlower = txtNumberFlower;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	@Override
	protected JSONObject doInBackground(String... arg0) {
		// Tokens are read when the task runs, not in the constructor, so a token saved after
		// construction is still used; a missing token becomes an empty parameter.
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url+"?access_token="+access_token+"&device_token="+device_token);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		try {
			// If the result is null or its status is not "success", the view and cache stay
			// unchanged; a missing key throws JSONException, which is only printed.
			if(json!=null)
			{
				if (json.getString("status").equals("success"))
				{
					String number_flower = json.getJSONObject("user").getString("your_num_flower");
					txtNumberFlower.setText(number_flower);
					Editor editor = sharedpreferences.edit();
					editor.putString("num_flower", number_flower);
					editor.commit();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
