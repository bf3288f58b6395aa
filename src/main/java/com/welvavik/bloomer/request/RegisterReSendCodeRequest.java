/*
 * Runs one POST on a worker thread and reacts on the main thread. onPreExecute shows the loading
 * dialog, and doInBackground sends the stored JSON body through JsonParser. onPostExecute closes
 * the dialog, then either saves the new mobile id and send time to the default shared preferences
 * or toasts the server's error message. The dialog is created in the constructor, so the task must
 * be built with a context that can show it.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a fresh registration code for the same number, with the body already sent
 * to send_code. On success it stores the send time (and the id, when returned) and stays on the
 * code entry screen.
 */
public class RegisterReSendCodeRequest extends AsyncTask<String, String, JSONObject> {

	/**
	 * Read when the task is constructed, so Config must point at the server before any instance is
	 * built.
	 */
	private String url = Config.PRE_SERVER + "oauth/auth.register.send_code";
	private Context context;
	private JSONObject jsonobj;
	private LoadingDialog dialog;

	public RegisterReSendCodeRequest(Context context, JSONObject jsonobj) {
		this.context = context;
		this.jsonobj = jsonobj;
		dialog = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		dialog.showLoadingDialog();
	}

	@Override
	protected JSONObject doInBackground(String... arg0) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		dialog.dismissLoadingDialog();
		try {
			if (json.getString("status").equals("success")) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				if (json.has("m_id")) {
					editor.putInt("mobile_id", json.getInt("m_id"));
				}
				// Epoch seconds, read by the 60-second resend limit.
				editor.putInt("last_sent", (int) (System.currentTimeMillis() / 1000L));
				// commit writes synchronously, so the send time is stored before the toast
				// appears.
				editor.commit();
				Toast.makeText(context, "A new code has been sent", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, json.getJSONObject("error").getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
