/*
 * Fetches the current user's sponsors with a GET that carries the access token, turns each entry
 * of the "sponsors" array into a Face, and binds the list to the given ListView through
 * ListMySponsorAdapter. Tapping a row opens ProfileActivity for that sponsor's uid. The class
 * extends AsyncTask directly and checks the response status itself. A loading dialog spans
 * onPreExecute to onPostExecute.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.ProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.adapter.ListMySponsorAdapter;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySponsorRequest extends AsyncTask<String, String, JSONObject>{
	LoadingDialog loading;
	private String access_token;
	private ListView listView;
	private String url = Config.PRE_SERVER + "sponsor/sponsors.fetch";
	private Context context;
	ListMySponsorAdapter listMySponsorAdapter;
	/**
	 * The list is kept in a field so the click listener can map a tapped position back to a
	 * sponsor after onPostExecute returns.
	 */
	ArrayList<Face> arrayFace;
	
	public MySponsorRequest(Context context, String access_token, ListView listView) {
		this.context = context;
		this.access_token = access_token;
		this.listView = listView;
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loading.showLoadingDialog();
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		
        JsonParser jParser = new JsonParser(context);
        // The token is appended to the query string without URL encoding.
        JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token);
        return json;
	}
 
    @Override
    protected void onPostExecute(JSONObject json) {
    	loading.dismissLoadingDialog();
    	try {
			// Any status other than "success" is treated as an error, and its text is read from
			// error.msg.
			if (json.getString("status").equals("success")) {
				JSONArray faces = json.getJSONArray("sponsors");
				// A new list is built on each run, so an earlier result is replaced rather than
				// added to.
				arrayFace = new ArrayList<Face>();
				for (int i = 0; i < faces.length(); i++) {
					JSONObject face = faces.getJSONObject(i);
					Face f = new Face();
					f.setId(face.getInt("uid"));
					f.setAvatar(face.getString("avatar"));
					f.setName(face.getString("screen_name"));
					// The integer count is stored as text, so 7 becomes "7".
					f.setFlower(String.valueOf(face.getInt("num_flower")));
					arrayFace.add(f);
				}
				listMySponsorAdapter = new ListMySponsorAdapter(context, R.layout.item_my_sponsor, arrayFace);
				listView.setAdapter(listMySponsorAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent modelProfile = new Intent(context,ProfileActivity.class);
						// The position indexes arrayFace directly because the adapter was built
						// from that same list in the same order.
						modelProfile.putExtra("uid", arrayFace.get(position).getId());
						context.startActivity(modelProfile);
						
					}
				});
			} else {
				String msg = json.getJSONObject("error").getString("msg");
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
    }
    
}
