/*
 * Fetches all comments of a post with sort=desc, refills the caller's comment list and then tells
 * the caller's adapter to redraw. The list and adapter belong to the caller; this task changes the
 * list in place in its success hook.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.Comment;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.adapter.ListCommentAdapter;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullCommentPictureRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "social/post.comments.fetch";
	private String post_id;
	LoadingDialog loading;
	private ArrayList<Comment> arrayComment;
	private ListCommentAdapter listCommentAdapter;
	private boolean my_post;
	
	public FullCommentPictureRequest(Context context, ArrayList<Comment> arrayComment, ListCommentAdapter listCommentAdapter, String post_id, boolean my_post) {
		this.context = context;
		this.arrayComment = arrayComment;
		this.listCommentAdapter = listCommentAdapter;
		this.post_id = post_id;
		this.my_post = my_post;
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
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token + "&device_token="+ device_token + "&post_id=" + post_id + "&sort=desc");
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// Element 0 is kept as the caption and everything after it is dropped; with only one
		// element nothing is cleared, and with an empty list no caption is kept.
		if (arrayComment.size() > 1) {
			Comment caption = arrayComment.get(0);
			arrayComment.clear();
			arrayComment.add(caption);
		}
		JSONArray comments = json.getJSONArray("comments");
		// Walks the response backwards, reversing the server order: for comments at indices 0, 1,
		// 2 the list becomes caption, 2, 1, 0.
		for (int i = comments.length() -1; i >= 0; i--) {
			JSONObject comment = comments.getJSONObject(i);
			Comment cm = new Comment();
			cm.setCommentId(comment.getString("__comment_id"));
			cm.setName(comment.getString("name"));
			cm.setContent(comment.getString("__content"));
			cm.setAvatar(comment.getString("avatar"));
			// Each comment carries the same my_post flag given to the constructor.
			cm.setMyPost(my_post);
			arrayComment.add(cm);
		}
		listCommentAdapter.notifyDataSetChanged();
	}

}
