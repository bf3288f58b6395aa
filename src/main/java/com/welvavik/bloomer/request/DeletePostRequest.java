/*
 * Deletes a post by id with a DELETE request carrying the inherited tokens in the query string,
 * showing a loading dialog until the result comes back and then passing it to the base class.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class DeletePostRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER + "social/post.delete";
	LoadingDialog loading;
	private String post_id;
	
	public DeletePostRequest(Context context, String post_id) {
		this.context = context;
		this.post_id = post_id;
		loading = new LoadingDialog(context);
	}
	
	
	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		// The dialog is raised before the base class's own pre-execute step runs, so it is already
		// visible as the request starts.
		super.onPreExecute();
	}


	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getDeleteJSONFromUrl(url + "?access_token=" + access_token + "&device_token="+ device_token + "&post_id=" + post_id);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();;
		super.onPostExecute(json);
	}
	

}
