/*
 * Fetches a page of favorite faces from the server on a background thread, keeping a loading
 * dialog on screen from onPreExecute until onPostExecute. The constructor reads the saved access
 * token and works out the page size. doInBackground sends both in a GET query. onPostExecute
 * passes the returned "faces" array to the calling screen when it is a ListFacesFavotiteActivity,
 * or shows the server's error message as a toast.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.ListFacesFavotiteActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFavoriteFacesRequest extends AsyncTask<String, String, JSONObject> {
	private String url = Config.PRE_SERVER + "api/face.favorites";
	private String access_token;
	private Context context;
	private int min;
	private int num;
	SharedPreferences sharedpreferences;
	private String post_id;
	
	LoadingDialog loading;
	
	public ListFavoriteFacesRequest(Context context, int min, int num, String post_id) {
		this.context = context;
		this.post_id = post_id;
		this.min = min;
		// The first page (min 0) asks for almost twice as many items as later pages: with num 10
		// the first load sends max=19, and each later load sends max=9.
		this.num = (min == 0) ? num * 2 - 1: num - 1;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Falls back to an empty string when no token is saved, and the request is still sent with
		// an empty access_token.
		this.access_token = sharedpreferences.getString("access_token", ""); 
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
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token + "&max=" + String.valueOf(num) + "&post_id=" + post_id);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {		
		loading.dismissLoadingDialog();		
		// A JSONException from a missing key is only printed, so the user sees nothing; the dialog
		// has already been dismissed by then.
		try {
			if (json.getString("status").equals("success")) {				
				JSONArray faces = json.getJSONArray("faces");
				// Matching the runtime class's simple name guards the cast; with any other context
				// the fetched faces are dropped.
				if(context.getClass().getSimpleName().equals("ListFacesFavotiteActivity"))
				{
					ListFacesFavotiteActivity listFacesFavotiteActivity = (ListFacesFavotiteActivity) context;
					listFacesFavotiteActivity.updateList(faces);
				}				
			} else {
				JSONObject error = json.getJSONObject("error");
				String msg = error.getString("msg");
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

}
