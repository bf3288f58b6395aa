/*
 * Posts a caller-built JSON body to the photo service's cover-crop endpoint while a loading dialog
 * is shown; handling of the response is left to the base class.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class CropImageSliderRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER_PHOTO + "picture/photo.cover.crop";
	/**
	 * Sent as the POST body; the constructor keeps the reference, so changes made to the object
	 * before the background step reads it are sent.
	 */
	private JSONObject jsonobj;
	LoadingDialog loading;
	public CropImageSliderRequest(Context context, JSONObject jsonobj) {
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
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();;
		super.onPostExecute(json);

	}
}
