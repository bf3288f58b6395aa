/*
 * Posts a comment JSON to social/post.comment on a background thread while a loading dialog is
 * shown. After the dialog is dismissed, the response goes to AsyncTaskBase, because this class
 * adds no success or error handling of its own.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class PostCommentRequest extends AsyncTaskBase{
	
	private String url = Config.PRE_SERVER + "social/post.comment";
	
	private JSONObject jsonobj;
	
	private LoadingDialog loading;
	
	public PostCommentRequest(Context context, JSONObject obj) {
		this.context = context;
		jsonobj = obj;
		// The dialog is created with the caller's context, so that context must be able to host a
		// dialog.
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		
        JsonParser jParser = new JsonParser(context);
        // The caller's JSON is sent as the POST body without change, so the caller must put the
        // token and the comment fields into it.
        JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
        return json;
	}
 
    @Override
    protected void onPostExecute(JSONObject json) {
    	loading.dismissLoadingDialog();
        super.onPostExecute(json);
    }
}
