/*
 * Posts a new-post JSON to social/post.create on a background thread while a loading dialog is
 * shown. After the dialog is dismissed, the response goes to AsyncTaskBase, because this class
 * adds no success or error handling of its own.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class PostCreateRequest extends AsyncTaskBase{
	
	private String url = Config.PRE_SERVER + "social/post.create";
	
	private JSONObject jsonobj;
	
	private LoadingDialog dialog;
	
	public PostCreateRequest(Context context, JSONObject obj) {
		this.context = context;
		jsonobj = obj;
		// The dialog is created with the caller's context, so that context must be able to host a
		// dialog.
		dialog = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {

		dialog.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		
        JsonParser jParser = new JsonParser(context);
        // The caller's JSON is sent as the POST body without change, so it must already hold every
        // field the server expects.
        JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
        return json;
	}
 
    @Override
    protected void onPostExecute(JSONObject json) {
    	dialog.dismissLoadingDialog();
        super.onPostExecute(json);
    }
}
