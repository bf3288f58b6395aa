/*
 * Posts a caller-built settings body to the settings update endpoint while a loading dialog is
 * shown. On success it shows a toast and, if the sent body has setting.notification, stores that
 * value in the default SharedPreferences, so the local flag reflects what was sent rather than
 * anything read from the response.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChatSettingRequest extends AsyncTaskBase
{
	private String url =  Config.PRE_SERVER + "setting/update";
	private JSONObject jsonobj;
	private LoadingDialog dialog;
	SharedPreferences sharedpreferences;
	public UpdateChatSettingRequest(Context context,JSONObject jsonobj)
	{
		this.context = context;
		this.jsonobj = jsonobj;
		dialog = new LoadingDialog(context);
		// The default preferences are taken from the application context.
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	@Override
	protected void onPreExecute()
	{
		dialog.showLoadingDialog();
		super.onPreExecute();
	}
	
	@Override
	protected JSONObject doInBackground(String... params)
	{
		JsonParser jParser = new JsonParser(context);
		
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json)
	{
		dialog.dismissLoadingDialog();
		super.onPostExecute(json);
	}
	
	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException
	{
		Toast.makeText(context, "Update successfully", Toast.LENGTH_SHORT).show();
		// This reads the request body, not the server reply. getJSONObject throws JSONException if
		// "setting" is absent, after the toast but before the base handler runs. For example,
		// {"setting":{"notification":false}} stores notification_config = false.
		if(jsonobj.getJSONObject("setting").has("notification")){
			// commit writes the preference to disk synchronously before the base handler runs.
			sharedpreferences.edit().putBoolean("notification_config", jsonobj.getJSONObject("setting").getBoolean("notification")).commit();
		}
		super.doSuccessFunction(json);
	}
}
