/*
 * Requests a profile with a GET to account/profile.me, putting AsyncTaskBase's access_token and
 * device_token in the query string. A loading dialog covers the request from pre- to post-execute.
 * doSuccessFunction passes the reply's user object to SettingsActivity.updateInformation.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.SettingsActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingsRequest extends AsyncTaskBase{

	private String url;
	
	LoadingDialog loading;

	public AccountSettingsRequest(Context _context){
		context = _context;
		url = Config.PRE_SERVER+"account/profile.me";
		loading = new LoadingDialog(_context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loading.showLoadingDialog();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser (context);

		JSONObject json = jParser.getJSONFromUrl(url+"?access_token="+access_token+"&device_token="+device_token);

		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		JSONObject user = json.getJSONObject("user");
		
		// Matched by simple class name, so any other context, a SettingsActivity subclass
		// included, gets nothing; a reply without user throws JSONException before this check.
		if(context.getClass().getSimpleName().equals("SettingsActivity")){
			SettingsActivity settingsActivity = (SettingsActivity) context;
			settingsActivity.updateInformation(user);
		}
		
	}
}
