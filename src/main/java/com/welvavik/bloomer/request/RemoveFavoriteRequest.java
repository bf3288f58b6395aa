/*
 * Posts a JSON payload to the favourite-removal endpoint in the background behind a loading dialog
 * and passes the reply to the base class's onPostExecute. Its only reaction of its own is a short
 * toast confirming the removal, given through the doSuccessFunction override.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveFavoriteRequest extends AsyncTaskBase {

	private String url = Config.PRE_SERVER + "service/favourite.remove";
	private JSONObject jsonobj;
	LoadingDialog loading;

	public RemoveFavoriteRequest(Context context, JSONObject jsonobj) {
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
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		Toast.makeText(context, "Remove favourite successfully!", Toast.LENGTH_SHORT).show();
	}

}
