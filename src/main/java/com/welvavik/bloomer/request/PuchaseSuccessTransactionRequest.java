/*
 * Sends a JSON body to the flower purchase endpoint from a background thread and shows a loading
 * dialog for the duration of the request. The response is passed on to AsyncTaskBase's
 * onPostExecute once the dialog is dismissed.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class PuchaseSuccessTransactionRequest extends AsyncTaskBase {

	/**
	 * Shared with the failed-transaction request; the caller's jsonobj carries the details.
	 */
	private String url = Config.PRE_SERVER +"payment/buy.flower";
	
	private JSONObject jsonobj;
	LoadingDialog loading;

	public PuchaseSuccessTransactionRequest(Context context, JSONObject jsonobj) {

		this.context = context;
		this.jsonobj = jsonobj;
		loading = new LoadingDialog(context);

	}
	
	@Override
	protected void onPreExecute() {
		// Shown on the UI thread before the POST begins.
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {

        JsonParser jParser = new JsonParser(context);
 
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);

		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

}
