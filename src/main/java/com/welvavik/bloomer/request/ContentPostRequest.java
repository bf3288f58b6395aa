/*
 * Fetches one post by id with a GET that carries the inherited access and device tokens as query
 * parameters, then on success calls an empty hook that subclasses override to act on it.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentPostRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER + "social/post.fetch.a-post";
	private String post_id;
	
	public ContentPostRequest(Context context, String post_id) {
		this.context = context;
		this.post_id = post_id;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token +"&device_token=" + device_token + "&post_id=" + post_id);
		return json;
	}
	
	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		doAfterSuccessFunction();
	}
	
	/**
	 * Empty by default; doSuccessFunction does not pass the response to it and only calls this.
	 */
	protected void doAfterSuccessFunction() {
		
	}
}
