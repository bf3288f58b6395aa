/*
 * Runs an authenticated server request in the background and routes the JSON reply to hooks that
 * subclasses override. onPreExecute loads the access and device tokens from the default shared
 * preferences, and the subclass's doInBackground uses them to make the call. onPostExecute then
 * reads "status": "success" goes to doSuccessFunction, and anything else passes the "error" object
 * to doErrorFunction. An error with expire_time -1 starts RefreshToken, which stores a new access
 * token and calls doMainFunction. Other errors go to checkAuthentication, which can clear the
 * session and open the login screen. Subclasses must set context before execute, and it must be an
 * Activity.
 */
package com.welvavik.bloomer.request;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.LoginActivity;
import com.welvavik.bloomer.services.ChatNotificationServices;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.bloomer.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskBase extends AsyncTask<String, String, JSONObject> {
	/**
	 * Set by each subclass constructor; onPostExecute casts it to Activity, so a non-Activity
	 * context fails there with a ClassCastException.
	 */
	protected Context context;
	protected String access_token;
	protected String device_token;
	protected SharedPreferences preferences;

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so subclasses can put the tokens into their
		// URLs; a subclass that uses the tokens in its own onPreExecute must call super first. A
		// missing key yields an empty string.
		preferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		access_token = preferences.getString("access_token", "");
		device_token = preferences.getString("device_token", "");
		super.onPreExecute();
	}

	@SuppressWarnings("unused")
	@Override
	protected JSONObject doInBackground(String... args) {
		// The base does no network work, so executing it directly returns null and onPostExecute
		// then does nothing.
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Replies are dropped once the activity is finishing, and a null result is ignored
		// silently. A reply without "status", or a failure without "error", throws JSONException,
		// which is only printed.
		if(!((Activity) context).isFinishing()) {
			if (result != null) {
				try {
					if (result.getString("status").equals("success")) {
						doSuccessFunction(result);
					} else {
						JSONObject error = result.getJSONObject("error");
						doErrorFunction(error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void doErrorFunction(JSONObject error) throws JSONException {
		// Only expire_time -1 triggers a refresh; any other expire_time value ends here with no
		// message and no authentication check.
		if (error.has("expire_time")) {
			int expire_time = error.getInt("expire_time");
			if (expire_time == -1) {
				new RefreshToken().execute();
			}
		} else {
			checkAuthentication(error);
		}
	}

	/**
	 * Reads the outer preferences, access_token and device_token, so it relies on the outer
	 * onPreExecute having already run.
	 */
	protected class RefreshToken extends AsyncTask<String, String, JSONObject> {
		private LoadingDialog loadingDialog;
		private String refresh_token;
		private JSONObject jsonObject;
		private String url = Config.PRE_SERVER + "oauth/auth.refresh_token";

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(context);
			loadingDialog.showLoadingDialog();
			refresh_token = preferences.getString("refresh_token", "");
			jsonObject = new JSONObject();

			// An 8-character session key is generated for each refresh. The refresh token is
			// encrypted with APP_KEY and that key, and the key itself is encrypted with the
			// no-argument CipherCrypt, so both go in the body.
			String secret_client = StringUtils.generateSessionKey(8);
			CipherCrypt cipherCryptCredential = new CipherCrypt(Config.APP_KEY,
					secret_client);

			CipherCrypt cipherCrypt = new CipherCrypt();

			try {
				refresh_token = cipherCryptCredential
						.encryptText(refresh_token);
				secret_client = cipherCrypt.encryptText(secret_client);
				jsonObject.put("access_token", access_token);
				jsonObject.put("device_token", device_token);
				jsonObject.put("refresh_token", refresh_token);
				jsonObject.put("secret_client", secret_client);
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			JsonParser jParser = new JsonParser(context);
			JSONObject json = jParser.getPostJSONFromUrl(url, jsonObject);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			loadingDialog.dismissLoadingDialog();
			if (result != null) {
				try {
					if (result.getString("status").equals("success")) {
						Editor editor = preferences.edit();
						editor.putString("access_token",
								result.getString("access_token"));
						// commit writes synchronously, so the new token is already stored when
						// doMainFunction, a hook subclasses can override, runs.
						editor.commit();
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
		}
	}

	protected void doSuccessFunction(JSONObject result) throws JSONException {

	}

	protected void checkAuthentication(JSONObject error) throws JSONException {
		// Starts at -1 so that an error without a "code" still falls through to showErrorMessage.
		int code = -1;
		if (error.has("code")) {
			code = error.getInt("code");
			if (code == 463 || code == 419) {
				// Clear the stored session and send the user back to login
				preferences.edit().clear().commit();
				Intent loginIntent = new Intent(context, LoginActivity.class);
				context.startActivity(loginIntent);
				// The service is stopped only when it is found running; the cast requires context
				// to be a ContextWrapper, which an Activity is.
				if (checkChatNotificationService()) {
					context.stopService(new Intent(((ContextWrapper) context)
							.getBaseContext(),
							ChatNotificationServices.class));
				}
			} else if (code == 480) {
				String msg = error.getString("msg");
				doOnPostDeleted(msg);
			}
		}
		// Code 480 only reaches doOnPostDeleted. Codes 463 and 419 still show the message after
		// the redirect to login.
		if (code != 480) {
			showErrorMessage(error);
		}
	}

	protected void doMainFunction() {

	}

	protected void doOnPostDeleted(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	protected void showErrorMessage(JSONObject error) throws JSONException {
		String msg = error.getString("msg");
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public boolean checkChatNotificationService() {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the match compares the fully qualified
		// class name string.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.welvavik.bloomer.services.ChatNotificationServices"
					.equals(service.service.getClassName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
