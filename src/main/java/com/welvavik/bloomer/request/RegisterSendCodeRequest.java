/*
 * Posts a registration payload to the send-code endpoint in the background and handles the reply
 * on the main thread. A progress dialog shows before the call and is dismissed first when the
 * reply arrives. On a success status, the returned m_id and the send time are saved to default
 * shared preferences, and the verify-code screen opens with the payload's credential and
 * secret_client. Any other status puts the server's error message into the error view.
 */
package com.welvavik.bloomer.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloomer.RegisterVerifyCodeActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSendCodeRequest extends AsyncTask<String, String, JSONObject> {
	
	private String url = Config.PRE_SERVER + "oauth/auth.register.send_code";
	private Context context;
	private JSONObject jsonobj;
	private TextView txrError;
	private ProgressDialog dialog;

	public RegisterSendCodeRequest(Context context, JSONObject jsonobj, TextView txrError){
		this.context = context;
		this.jsonobj = jsonobj;
		this.txrError = txrError;
		// The dialog is built here with the given context, so it already exists when onPreExecute
		// shows it.
		dialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage("Please wait....");
		dialog.show();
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
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		try {
			if (json.getString("status").equals("success")){
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context
								.getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("mobile_id", json.getInt("m_id"));
				// Stored as whole seconds by integer division and an int cast, e.g. 5,250 ms
				// becomes 5.
				editor.putInt("last_sent", (int) (System.currentTimeMillis() / 1000L));
				editor.commit();
				txrError.setVisibility(View.GONE);
				Intent i = new Intent(context, RegisterVerifyCodeActivity.class);				
				// Both extras come from the request payload, not the response, so the payload must
				// hold credential and secret_client. Otherwise getString throws JSONException
				// after the preferences are committed, and no screen opens.
				i.putExtra("credential", jsonobj.getString("credential"));
				i.putExtra("secret_client", jsonobj.getString("secret_client"));
				context.startActivity(i);
			} else {			
				txrError.setText(json.getJSONObject("error").getString("msg"));
				txrError.setVisibility(View.VISIBLE);	
			}	
		} catch (JSONException e) {
			// A missing status, error or msg key lands here, and the error view keeps its previous
			// state.
			e.printStackTrace();
		}
	}
}
