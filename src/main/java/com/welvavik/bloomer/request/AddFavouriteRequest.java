/*
 * Adds a favourite by posting JSON to service/favourite.add, either a body from the caller or one
 * built from a user id. With the user-id constructor the body is assembled in onPreExecute, on the
 * UI thread before doInBackground, from access_token, device_token and uid. A loading dialog spans
 * the request, and a toast confirms success.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFavouriteRequest extends AsyncTaskBase{

	private int user_id = 0;
	private String url;
	
	LoadingDialog loading;
	private JSONObject jsonobj;

	public AddFavouriteRequest(Context _context, int user_id) throws JSONException{
		context = _context;
		this.user_id = user_id;
		url = Config.PRE_SERVER+"service/favourite.add";
		loading = new LoadingDialog(_context);
	}

	public AddFavouriteRequest(Context _context,JSONObject jsonobj){
		context = _context;
		url = Config.PRE_SERVER+"service/favourite.add";
		this.jsonobj = jsonobj;
		loading = new LoadingDialog(_context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loading.showLoadingDialog();

		// user_id stays 0 with the JSON constructor, so that body is sent unchanged. A uid of 0
		// given to the other constructor takes the same path and jsonobj stays null; if put
		// throws, the trace is printed and jsonobj is likewise left unset.
		if(user_id != 0){
			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("access_token", access_token);
				jsonobj.put("device_token", device_token);
				jsonobj.put("uid", user_id);
				this.jsonobj = jsonobj;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected JSONObject doInBackground(String... params) {

		JsonParser jParser = new JsonParser (context);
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
        Toast.makeText(context,"Add favourite successfully!", Toast.LENGTH_SHORT).show();
	}
}
