/*
 * Fetches the store's purchasable packages with the inherited tokens, showing a loading dialog for
 * the duration. No success hook is overridden here, so the response is handled by AsyncTaskBase.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class ListProductStoreRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "payment/package.fetch";	
	LoadingDialog loading;	
	
	public ListProductStoreRequest(Context context) 
	{
		this.context = context;
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		// The dialog is shown before the base's onPreExecute runs and dismissed before the base's
		// onPostExecute runs, so any result handling happens after the dialog has closed.
		loading.showLoadingDialog();		
		super.onPreExecute();		
		
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {		
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token + "&device_token=" + device_token);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();		
		super.onPostExecute(json);
	}
}
