/*
 * Requests the cover pictures of one user, with a loading dialog shown while it runs. The id given
 * at construction is sent as "user_id" along with the base-class tokens. No success or error hook
 * is overridden here, so the response is handled only by AsyncTaskBase or a subclass.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class GetUserSliderRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER + "picture/covers.load";
	private String id;
	LoadingDialog loading;
	
	public GetUserSliderRequest(Context context,String id){
		this.context = context;
		this.id = id;
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}
	
	@Override
	protected JSONObject doInBackground(String... arg0) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url+"?access_token="+access_token
				+"&device_token="+device_token+"&user_id="+id);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}
}
