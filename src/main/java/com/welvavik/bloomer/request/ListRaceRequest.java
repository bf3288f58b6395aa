/*
 * Loads the list of race names for a SwitchRaceFragment while a loading dialog is shown. On a
 * "success" status the "race_names" array is handed to the fragment's updateListRace. Any other
 * status shows the server's error message as a toast.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.fragment.SwitchRaceFragment;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ListRaceRequest extends AsyncTask<String, String, JSONObject> {
	private String url = Config.PRE_SERVER + "service/racename.fetches";
	private SwitchRaceFragment switchRaceFragment;
	private Context context;
	
	LoadingDialog loading;	
	
	public ListRaceRequest(SwitchRaceFragment switchRaceFragment, Context context)
	{
		this.switchRaceFragment = switchRaceFragment;
		this.context = context;
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();		
		super.onPreExecute();		
		
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		// This endpoint is called with no tokens or parameters, unlike the other requests.
		JSONObject json = jParser.getJSONFromUrl(url);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();		
		try {
			// A missing "status", "race_names" or error key raises JSONException, which is only
			// printed, so the fragment receives nothing.
			if (json.getString("status").equals("success")) {
				switchRaceFragment.updateListRace(json.getJSONArray("race_names"));
						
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
