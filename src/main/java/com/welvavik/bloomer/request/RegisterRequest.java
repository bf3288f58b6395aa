/*
 * Registers a new account by posting a JSON body. On success it saves the returned user and auth
 * values to default SharedPreferences, opens RaceActivity, and starts ChatNotificationServices if
 * it is not already running. On failure it either starts a RefreshToken task, when the error
 * carries expire_time -1, or shows the message in the supplied error TextView. The loading dialog
 * stays up from onPreExecute until onPostExecute begins.
 */
package com.welvavik.bloomer.request;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.RaceActivity;
import com.welvavik.bloomer.services.ChatNotificationServices;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends AsyncTaskBase {

	private String url = Config.PRE_SERVER +"oauth/auth.register";

	private JSONObject jsonobj;
	
	private TextView txrError;
	
	private LoadingDialog dialog;

	public RegisterRequest(Context context, JSONObject jsonobj, TextView txrError) {

		this.context = context;
		this.jsonobj = jsonobj;
		this.txrError = txrError;
		dialog = new LoadingDialog(context);

	}
	
	@Override
	protected void onPreExecute() {
		dialog.showLoadingDialog();
		super.onPreExecute();
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {

        JsonParser jParser = new JsonParser(context);
 
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);

		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		// Logs the endpoint at error level on every completion, whatever the status.
		Log.e("url", url);
		
		dialog.dismissLoadingDialog();

		try {

			if (json.getString("status").equals("success")){
				

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()); 
				
				
				SharedPreferences.Editor editor = settings.edit();
				JSONObject jsonUser = json.getJSONObject("user");
				editor.putString("uid", jsonUser.getString("uid"));
				editor.putString("screen_name", jsonUser.getString("screen_name"));
				editor.putString("num_flower", jsonUser.getString("num_flower"));
				
				JSONObject jsonAuth = json.getJSONObject("auth");
				editor.putString("device_token", jsonAuth.getString("device_token"));
				editor.putString("access_token", jsonAuth.getString("access_token"));
				
				//remove when register 
				editor.remove("mobile_id");
				editor.remove("last_sent");
				
				// gender is stored as an int, unlike the other values, which are strings.
				editor.putInt("gender", jsonUser.getInt("gender"));
				
				// Both decryptions share one try block: if the first throws, refresh_token is not
				// stored either, but every value put earlier is still committed below.
				CipherCrypt cp = new CipherCrypt();

				try {
					
					String cridential = cp.decryptText(jsonAuth.getString("cridential_ejab"));
					editor.putString("cridential_ejab", cridential);
					
					String refresh_token = cp.decryptText(jsonAuth.getString("refresh_token"));
					editor.putString("refresh_token", refresh_token);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Runs after all puts, so the stored values are written before RaceActivity is
				// launched.
				editor.commit();
				
				txrError.setVisibility(View.GONE);
				
				Intent raceIntent = new Intent(context, RaceActivity.class);
				context.startActivity(raceIntent);
				
				if (!checkChatNotificationService()) {
					// The cast requires the context to be a ContextWrapper, which every Activity
					// is.
					context.startService(new Intent(((ContextWrapper) context).getBaseContext() , ChatNotificationServices.class)) ;
				}
				
			} else {
				JSONObject error = json.getJSONObject("error");
				
				// An expire_time other than -1 leaves the screen unchanged and shows no message.
				if (error.has("expire_time")) {
					
					if (error.getInt("expire_time") == -1) {
						new RefreshToken().execute();
					}
					
				} else {
					txrError.setText(error.getString("msg"));
					txrError.setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
			
		
	}

	@Override
	public boolean checkChatNotificationService() {
		boolean running = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		    if ("com.welvavik.bloomer.services.ChatNotificationServices".equals(service.service.getClassName())) {
		        running = true;
		    }
		}
		return running;
	}

}
