/*
 * Posts a JSON payload to the flower-purchase endpoint in the background, with a loading dialog
 * shown before the call and dismissed after it. No success hook is overridden, so the base class's
 * onPostExecute alone acts on the reply.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class RegisterTransactionRequest extends AsyncTaskBase{

	private String url = Config.PRE_SERVER + "payment/buy.flower";
	private JSONObject jsonobj;
	LoadingDialog loading;

	public RegisterTransactionRequest(Context context, JSONObject jsonobj) {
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
		// Dismissed before the result goes to the base class, so the dialog closes whatever the
		// reply holds.
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

}
