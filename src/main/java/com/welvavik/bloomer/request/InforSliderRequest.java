/*
 * Loads one user's profile for the slider and passes its fields to a hook. The uid is sent as
 * "user_id" with the base-class tokens while a loading dialog is shown. doSuccessFunction reads
 * the fields from "user" and calls doCompleteFunction, which is empty here, so a subclass supplies
 * the display.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.graphics.Color;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class InforSliderRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER + "account/profile.fetch";
	private int uid;
	LoadingDialog loading;
	
	public InforSliderRequest(Context context,int uid){
		this.context = context;
		this.uid = uid;
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loading.showLoadingDialog();
	}
	
	@Override
	protected JSONObject doInBackground(String... arg0) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url+"?access_token="+access_token
				+"&device_token="+device_token+"&user_id="+String.valueOf(uid));
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException
	{
		JSONObject user = json.getJSONObject("user");
		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
		// an unknown string, which is not a JSONException.
		int color = Color.parseColor(user.getJSONObject("rank").getString("color_code"));
		String name = user.getString("name");
		String flower = user.getString("num_received_flower");
		String avatar = user.getString("avatar");
		String status = user.getString("about_me");
		int gender = user.getInt("gender");
		boolean is_fav = user.getBoolean("isFav");
		boolean is_sponsor = user.getBoolean("isSponsor");
		// Every field is read before this call, so any missing key throws JSONException and the
		// hook is not reached.
		doCompleteFunction(name,flower,avatar,color,status,gender,is_fav,is_sponsor);
	}

	protected void doCompleteFunction(String name,String flower,String avatar,int color,String status,int gender,
			boolean is_fav,boolean is_sponsor){}
}
