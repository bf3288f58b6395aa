/*
 * Posts a JSON body supplied by the caller to payment/transaction.check behind a loading dialog.
 * It overrides no success hook, so a success reply does nothing here, while errors still go
 * through AsyncTaskBase's handling.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class CheckTransactionRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "payment/transaction.check";
	private JSONObject jsonobj;
	LoadingDialog loading;

	public CheckTransactionRequest(Context context, JSONObject jsonobj) {
		this.context = context;
		// The body is posted exactly as given; the tokens loaded by the base are not added to it.
		this.jsonobj = jsonobj;
		loading = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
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
	protected void onPostExecute(JSONObject result) {
		loading.dismissLoadingDialog();
		super.onPostExecute(result);
	}

}
