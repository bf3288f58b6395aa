/*
 * Sends one chat message in the background. The content goes as a name/value pair in a POST, while
 * time and uid ride in the query string. It extends AsyncTask directly, and its URL carries no
 * access or device token. The outcome is only logged: Send when the integer success field is above
 * zero, Error otherwise.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SendChatRequest extends AsyncTask<String, String, JSONObject> {

	private Context context;
	private String url = "http://172.29.111.5/login";
	private String content;
	LoadingDialog loading;
	private String time;
	private String uid;

	public SendChatRequest(Context context, String content, String time, String uid) {
		this.context = context;
		this.content = content;
		this.time = time;
		this.uid = uid;
		this.loading = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loading.showLoadingDialog();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		// Creating JSON Parser instance
		JsonParser jParser = new JsonParser(context);

		// The content is passed as a name/value pair list rather than a JSONObject, the other
		// getPostJSONFromUrl form used in these requests.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("content", content));
		// getting JSON string from URL
		JSONObject json = jParser.getPostJSONFromUrl(
				url + "?time=" + time + "&uid="+ uid, list);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		try {
			// Any value above zero counts as sent, e.g. 1 logs Send, while 0 or -1 logs Error. A
			// missing success key is caught below and only printed.
			int status = json.getInt("success");
			if (status > 0) {			
				Log.e("Chat", "Send");
			}			
			else {
				Log.e("Chat", "Error");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
