/*
 * Loads random users of one gender and refills a list shown by a ListUserRandomAdapter. A loading
 * dialog is shown in onPreExecute and dismissed before the response goes to the base class. The
 * tokens come from AsyncTaskBase fields, and the gender is sent as the "gender" parameter.
 * doSuccessFunction replaces the contents of the caller's Face list in place and then notifies the
 * adapter, so the caller keeps holding the same list object.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.adapter.ListUserRandomAdapter;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRandomUserRequest extends AsyncTaskBase{
	private ArrayList<Face> arrayFaceSearch;
	private String url = Config.PRE_SERVER + "api/people.randoms";
	private ListUserRandomAdapter listUserAdapter;
	private int current_gender;
	LoadingDialog loading;
	
	public GetRandomUserRequest(Context context,ArrayList<Face> arrayFaceSearch
			,ListUserRandomAdapter listUserAdapter,int current_gender){
		this.context = context;
		this.arrayFaceSearch = arrayFaceSearch;
		this.listUserAdapter = listUserAdapter;
		this.current_gender = current_gender;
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
		JSONObject json = jParser.getJSONFromUrl(url+"?access_token="
			+access_token+"&device_token="+device_token+"&gender="+String.valueOf(current_gender));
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
        // The list is cleared first, so if "users" is missing and getJSONArray throws, the list is
        // left empty rather than holding the previous results.
        arrayFaceSearch.clear();
		JSONArray users = json.getJSONArray("users");
		for(int i = 0;i<users.length();i++){
			JSONObject user  = users.getJSONObject(i);
			Face face = new Face();
			face.setId(user.getInt("uid"));
			face.setAvatar(user.getString("avatar"));
			arrayFaceSearch.add(face);
		}
        // Called once after the loop, so the adapter redraws once per response rather than once
        // per user.
        listUserAdapter.notifyDataSetChanged();
	}
}
