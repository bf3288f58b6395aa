/*
 * Final step of password recovery: posts the caller's JSON body to the change-password endpoint
 * behind a loading dialog, and on success deletes the stored forget_id preference and opens
 * LoginActivity. On failure the server's error message is shown in the supplied TextView.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.LoginActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class FogetPassCompleteRequest extends AsyncTask<String, String, JSONObject>{

	private String url = Config.PRE_SERVER + "account/account.forget.change_pass";

	private Context context;
	private JSONObject jsonobj;
	private TextView txrError;
	private LoadingDialog dialog;

	public FogetPassCompleteRequest(Context context, JSONObject jsonobj, TextView txrError) {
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
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		dialog.dismissLoadingDialog();
		try {
			if(json.getString("status").equals("success")) {

				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = preferences.edit();
				// forget_id is written by FogetPassWhoRequest, so removing it here clears the id
				// left by the first recovery step; commit writes synchronously on the main thread.
				editor.remove("forget_id").commit();

				Intent loginIntent = new Intent(context, LoginActivity.class);
				// The login screen is started from the given context without extra flags, so
				// earlier screens stay on the back stack.
				context.startActivity(loginIntent);
			} else {
				txrError.setText(json.getJSONObject("error").getString("msg"));
				txrError.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
