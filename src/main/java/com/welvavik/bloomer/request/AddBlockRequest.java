/*
 * Posts a caller-built JSON body to service/block.add on a background thread, covered by a loading
 * dialog, and shows a toast on success. No tokens are added here, so any the body needs must
 * already be in the JSON passed to the constructor.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBlockRequest extends AsyncTaskBase{

	private String url;
	private JSONObject jsonobj;
	LoadingDialog loading;

	public AddBlockRequest(Context _context,JSONObject jsonobj){
		context = _context;
		url = Config.PRE_SERVER+"service/block.add";
		this.jsonobj = jsonobj;
		loading = new LoadingDialog(_context);
	}

	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser (context);
		JSONObject json = jParser.getPostJSONFromUrl(url,jsonobj);

		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		// The dialog is closed before the reply is handed to the base class.
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		Toast.makeText(context, "Add block successfully!", Toast.LENGTH_SHORT).show();
	}
}
