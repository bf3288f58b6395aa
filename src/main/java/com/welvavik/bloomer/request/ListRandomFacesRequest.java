/*
 * Loads faces for the explore screen, either by browsing or by searching. The constructor picks
 * the endpoint, and doInBackground builds the query from it. The base class's onPostExecute
 * reaches doSuccessFunction, which hands the faces and the update flag to a
 * ListFacesExploreActivity.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.net.Uri;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.ListFacesExploreActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListRandomFacesRequest extends AsyncTaskBase {
	private String url;
	private String current_search;
	private int current_gender;
	private int num;
	private String post_id;
	
	private boolean update;
	
	LoadingDialog loading;
	
	public ListRandomFacesRequest(Context context, int num, String post_id, int current_gender, String current_search,boolean update) 
	{		
		this.context = context;
		this.post_id = post_id;
		this.current_gender = current_gender;
		this.update = update;
		this.num = num;
		this.current_search = current_search;
		// Only null selects the explorer endpoint; any non-null term, even an empty one, uses the
		// search endpoint and adds a term parameter.
		if( current_search == null)
		{
			url = Config.PRE_SERVER + "api/face.explorer";
		}else
		{
			url = Config.PRE_SERVER + "api/face.search";
		}
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();		
		loading.showLoadingDialog();
	};
	
	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);	
		// Here num is sent as offset rather than max, and gender is sent as its int value.
		String full_url = url + "?access_token=" + access_token + "&device_token=" + device_token + "&offset=" + String.valueOf(num) + "&post_id=" + post_id + "&gender=" + String.valueOf(current_gender);
		if(current_search != null)
		{
			// Uri.encode escapes the user's text, so "red rose" is sent as term=red%20rose and
			// cannot break the query.
			full_url += "&term=" + Uri.encode(current_search);
		}
		JSONObject json = jParser.getJSONFromUrl(full_url);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {		
		loading.dismissLoadingDialog();		
		super.onPostExecute(json);
	}
	
	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		JSONArray faces = json.getJSONArray("faces");
		if(context.getClass().getSimpleName().equals("ListFacesExploreActivity"))
		{
			ListFacesExploreActivity listFacesExploreActivity = (ListFacesExploreActivity) context;
			// The update flag is passed through unchanged; what it changes is decided by the
			// activity.
			listFacesExploreActivity.updateList(faces,update);
		}
	}
	
	
}
