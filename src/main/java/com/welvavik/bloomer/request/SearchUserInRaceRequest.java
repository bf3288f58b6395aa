/*
 * Searches users within one race by gender and term with a GET request, then rebuilds the caller's
 * list and refreshes its adapter. The list and adapter are shared with the caller. On success,
 * doSuccessFunction clears the list and appends one Face per users entry, with uid, name, avatar
 * and rank. It then calls notifyDataSetChanged so the view redraws. A loading dialog covers the
 * request and is dismissed before the base class handles the result.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.net.Uri;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.adapter.ListUserSearchRaceAdapter;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserInRaceRequest extends AsyncTaskBase {

	private String current_search;
	private String url = Config.PRE_SERVER + "api/race.search";
	LoadingDialog loading;
	private ArrayList<Face> arrayFaceSearch;
	private ListUserSearchRaceAdapter listUserAdapter;	
	private int race_id;
	private String gender;

	public SearchUserInRaceRequest(Context context, 
			String current_search, int race_id,String gender,
				ArrayList<Face> arrayFaceSearch, ListUserSearchRaceAdapter listUserAdapter) {	
		this.context = context;
		this.race_id = race_id;
		this.gender = gender;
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
	 * Only the search term goes through Uri.encode, so a term such as "a b&c" is sent as
	 * a%20b%26c. Gender and race id are appended as given.
	 */
	@Override
	protected JSONObject doInBackground(String... arg0) {
		// Creating JSON Parser instance
		JsonParser jParser = new JsonParser(context);

		// getting JSON string from URL
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token + "&gender="
				+ gender + "&irace="+ race_id + "&term=" + Uri.encode(current_search));

		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// Clearing first means an empty users array leaves the list empty instead of keeping
		// earlier results.
		arrayFaceSearch.clear();
		JSONArray users = json.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {

			JSONObject f = users.getJSONObject(i);
			Face face = new Face();
			// Every entry must carry uid, name, avatar and rank. A missing key throws
			// JSONException out of this method, leaving the list cleared and partly refilled, and
			// the adapter is not notified.
			face.setId(f.getInt("uid"));
			face.setName(f.getString("name"));
			face.setAvatar(f.getString("avatar"));
			face.setRank(f.getInt("rank"));
			arrayFaceSearch.add(face);
		}
	  listUserAdapter.notifyDataSetChanged();
	}
}
