/*
 * Fetches the user's block list from service/block.fetch behind a loading dialog. On success it
 * refills the caller's list of Face objects and tells the adapter to redraw. The list and adapter
 * are shared with the caller, and this task mutates them on the UI thread.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.adapter.ListUserBlockAdapter;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockUserRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "service/block.fetch";
	private ArrayList<Face> arrayFaceSearch;
	private ListUserBlockAdapter listUserAdapter;
	LoadingDialog loading;

	public BlockUserRequest(Context context,
			ArrayList<Face> arrayFaceSearch,
			ListUserBlockAdapter listUserAdapter) {
		this.context = context;
		this.arrayFaceSearch = arrayFaceSearch;
		this.listUserAdapter = listUserAdapter;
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
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		loading.dismissLoadingDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void doSuccessFunction(JSONObject result) throws JSONException {
		// Clearing first makes each run replace the list instead of appending to it. Clearing
		// happens only on success, so a failed request leaves the old entries.
		arrayFaceSearch.clear();
		JSONArray users = result.getJSONArray("blockers");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			Face face = new Face();
			// Only uid and screen_name are copied from each "blockers" entry.
			face.setId(user.getInt("uid"));
			face.setName(user.getString("screen_name"));
			arrayFaceSearch.add(face);
		}
		listUserAdapter.notifyDataSetChanged();
	}
}
