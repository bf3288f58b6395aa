/*
 * Fetches the chat room list with a GET request whose query carries the access and device tokens
 * inherited from the base class, with a loading dialog shown while it runs. On success it calls
 * the empty doAffterFinishFunction hook before the base class's doSuccessFunction.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomChatRequest extends AsyncTaskBase {

	private String url = Config.PRE_SERVER + "social/rooms.fetch";
	LoadingDialog loading;

	public RoomChatRequest(Context context) {	
		this.context = context;
		loading = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... arg0) {
		// Creating JSON Parser instance
		JsonParser jParser = new JsonParser(context);

		// getting JSON string from URL
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token);

		return json;

	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// The subclass hook runs before the base success handling, so it sees state from before
		// that handling.
		doAffterFinishFunction();
		super.doSuccessFunction(json);
	}

	// Hook for subclasses, called on a successful response
	protected void doAffterFinishFunction() {
		
	}
	
}
