/*
 * Searches all users by a free-text term with a GET request and loads the results into a list
 * shared with the caller. On success the list is cleared and refilled with one Face per users
 * element, taking uid, screen_name and avatar, and the adapter is told to redraw. No rank is set
 * on these faces. A loading dialog covers the request.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.net.Uri;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.adapter.ListUserSearchAdapter;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserRequest extends AsyncTaskBase{

	private String current_search;
	private String url = Config.PRE_SERVER + "api/user.search";
	LoadingDialog loading;
	private ArrayList<Face> arrayFaceSearch;
	private ListUserSearchAdapter listUserAdapter;

	public SearchUserRequest(Context context, String current_search,
			ArrayList<Face> arrayFaceSearch, ListUserSearchAdapter listUserAdapter) {	
		this.context = context;
		this.current_search = current_search;
		this.arrayFaceSearch = arrayFaceSearch;	
		this.listUserAdapter = listUserAdapter;
		loading = new LoadingDialog(context);
	}				

	@Override
	protected void onPreExecute() {

		loading.showLoadingDialog();
		super.onPreExecute();

	}

	/**
	 * The term passes through Uri.encode, so spaces and characters such as & are percent-encoded
	 * and cannot split the query. The tokens are appended unchanged.
	 */
	@Override
	protected JSONObject doInBackground(String... arg0) {
		// Creating JSON Parser instance
		JsonParser jParser = new JsonParser(context);

		// getting JSON string from URL
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token + "&term="
				+ Uri.encode(current_search));

		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// Clearing before parsing keeps old results from mixing with new ones; an empty users
		// array yields an empty list.
		arrayFaceSearch.clear();
		JSONArray users = json.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {

			JSONObject f = users.getJSONObject(i);
			Face face = new Face();
			face.setId(f.getInt("uid"));
			face.setName(f.getString("screen_name"));
			face.setAvatar(f.getString("avatar"));
			arrayFaceSearch.add(face);
		}
	  // Called once after the loop rather than per item, so the list redraws a single time.
	  listUserAdapter.notifyDataSetChanged();
	}
}
