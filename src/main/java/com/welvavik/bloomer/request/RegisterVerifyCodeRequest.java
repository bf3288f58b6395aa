/*
 * Posts the verification payload to the verify-code endpoint in the background. On a success
 * status it stores the returned access and refresh tokens, plus the payload's device_token, in
 * default shared preferences, then opens the gender-choice screen. Any other status shows the
 * server's error message in the error view. The loading dialog is dismissed before the reply is
 * read.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloomer.ChooseGenderActivity;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterVerifyCodeRequest extends AsyncTask<String, String, JSONObject>{
	
	private String url = Config.PRE_SERVER + "oauth/auth.register.verify_code";
	private Context context;
	private JSONObject jsonobj;
	private TextView txrError;
	private LoadingDialog dialog;
	
	public RegisterVerifyCodeRequest(Context context, JSONObject jsonobj, TextView txrError) {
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
	protected JSONObject doInBackground(String... arg0) {
		// Creating JSON Parser instance
		JsonParser jParser = new JsonParser(context);

		// getting JSON string from URL
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);

		return json;

	}

	@Override
	protected void onPostExecute(JSONObject json) {
		dialog.dismissLoadingDialog();
		try {
			if (json.getString("status").equals("success")){
				// The tokens come from the nested auth object. If it or either token key is
				// absent, JSONException is thrown before commit, so nothing is saved and no screen
				// opens.
				JSONObject result = json.getJSONObject("auth");
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context
								.getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("access_token", result.getString("access_token"));
				// Read from the request payload rather than the reply, so the caller must put
				// device_token into it.
				editor.putString("device_token", jsonobj.getString("device_token"));
				editor.putString("refresh_token", result.getString("refresh_token"));
				editor.commit();
				
				txrError.setVisibility(View.GONE);
				Intent chooseGenderIntent = new Intent(context, ChooseGenderActivity.class);
				context.startActivity(chooseGenderIntent);
			}	
			else{			
				txrError.setText(json.getJSONObject("error").getString("msg"));
				txrError.setVisibility(View.VISIBLE);	
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
