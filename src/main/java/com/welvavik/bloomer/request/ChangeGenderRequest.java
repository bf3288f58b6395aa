/*
 * Posts a new gender value to account/profile.change-gender with the stored tokens in a JSON body,
 * shows a loading dialog during the call and toasts a confirmation on success.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeGenderRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "account/profile.change-gender";
	private int gender;
	/**
	 * Built in onPreExecute and not in the constructor, because the tokens are only loaded by the
	 * base onPreExecute.
	 */
	private JSONObject jsonobj;
	LoadingDialog loading;

	public ChangeGenderRequest(Context context, int gender)
			throws JSONException {
		this.context = context;
		this.gender = gender;

		loading = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		// super runs first so that access_token and device_token are filled before they are put
		// into the body.
		super.onPreExecute();
		loading.showLoadingDialog();

		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("gender", gender);
			// Assigned only when every put succeeds; otherwise the field stays null and
			// doInBackground posts null.
			this.jsonobj = jsonobj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		loading.dismissLoadingDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void doSuccessFunction(JSONObject result) throws JSONException {
		Toast.makeText(context, "Change gender successfully!",
				Toast.LENGTH_SHORT).show();
	}

}
