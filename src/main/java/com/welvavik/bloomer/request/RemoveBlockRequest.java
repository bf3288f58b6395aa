/*
 * Posts a JSON payload to the block-removal endpoint in the background behind a loading dialog,
 * then hands the reply to the base class's onPostExecute. It defines no success action of its own.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class RemoveBlockRequest extends AsyncTaskBase{

	private String url = Config.PRE_SERVER + "service/block.remove";
	private JSONObject jsonobj;
	LoadingDialog loading;

	public RemoveBlockRequest(Context context, JSONObject jsonobj) {
		this.context = context;
		this.jsonobj = jsonobj;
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
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);

		return json;

	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// Dismissed first, so the dialog is gone before the base class deals with the result.
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

}
