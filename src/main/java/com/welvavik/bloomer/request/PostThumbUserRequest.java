/*
 * Fetches a user's posts relative to a given post, with a GET that carries the stored access
 * token, the user id, a max count and the post id. On success the "faces" array goes to
 * ProfileActivity, first through updateList and then through setUpdatedList. No loading dialog is
 * used. Errors show as a short toast with the server's error.msg.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.ProfileActivity;
import com.welvavik.bloomer.adapter.ListFacesProfileAdapter;
import com.welvavik.bloomer.adapter.ThumbFacesProfileAdapter;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostThumbUserRequest extends AsyncTask<String, String, JSONObject>{
	
	
	private String url = Config.PRE_SERVER + "social/post.fetch.posts-user";
	SharedPreferences sharedpreferences;
	private String post_id;
	private String access_token;
	private String user_id;
	private int min;
	private int num;
	private Context context;
	ArrayList<Face> arrayFace;
	ListFacesProfileAdapter listFaceAdapter;
	ThumbFacesProfileAdapter thumbFaceAdapter;
	DisplayMetrics metrics;
	
	public PostThumbUserRequest(Context context, int user_id, int min, int num, String postid) {
		this.context = context;
		this.user_id = String.valueOf(user_id);
		this.post_id = postid;
		this.min = min;
		// The requested count depends on min. For min 0 and num 5 it is 5*2-1 = 9; for any other
		// min with num 5 it is 5-1 = 4.
		this.num = min==0? num * 2 - 1 : num-1;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// If no token has been stored, an empty string is sent.
		access_token = sharedpreferences.getString("access_token", "");
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		
        JsonParser jParser = new JsonParser(context);
        // The derived count is sent as "max", and the values are not URL encoded.
        JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token + "&user_id=" + user_id + "&max=" + String.valueOf(num) + "&post_id=" + post_id);
        return json;
	}
 
    @Override
    protected void onPostExecute(JSONObject json) {
		try {
			if (json.getString("status").equals("success")) {
				JSONArray faces = json.getJSONArray("faces");
				// The context must be a ProfileActivity. Any other context throws
				// ClassCastException, which the JSONException catch does not handle.
				ProfileActivity profileActivity = (ProfileActivity) context;
				profileActivity.updateList(faces);
				// setUpdatedList is called only after updateList has received the new array.
				profileActivity.setUpdatedList();
			} else {
				String msg = json.getJSONObject("error").getString("msg");
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A missing or mistyped key is only logged, so ProfileActivity is not updated.
			e.printStackTrace();
		}
		
    	
    }
}
