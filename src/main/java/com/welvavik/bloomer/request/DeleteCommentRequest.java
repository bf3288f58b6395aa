/*
 * Deletes one comment of a post by sending a DELETE request whose query string carries the tokens,
 * post id and comment id, showing a loading dialog for the duration.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class DeleteCommentRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER + "social/post.comment.delete";
	private String post_id, comment_id;
	LoadingDialog loading;
	public DeleteCommentRequest(Context context, String post_id, String comment_id) {
		this.context = context;
		this.post_id = post_id;
		this.comment_id = comment_id;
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
		JSONObject json = jParser.getDeleteJSONFromUrl(url + "?access_token=" + access_token + "&device_token="+ device_token + "&post_id=" + post_id + "&comment_id=" + comment_id);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// The dialog is dismissed before the base class gets the result, so it closes whether the
		// call succeeded, failed or returned null.
		loading.dismissLoadingDialog();;
		super.onPostExecute(json);
	}
}
