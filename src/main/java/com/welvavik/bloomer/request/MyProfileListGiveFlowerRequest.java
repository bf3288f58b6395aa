/*
 * Sends a give-flower POST on a background thread and, on success, shows the user's new flower
 * count and saves it to the default SharedPreferences. It then refreshes either one row of a list
 * or the slider fragment. The integer text of txtGiveFlowerIndex picks the target: -1 means the
 * slider, and any other value is the position of a row among listView's attached children. A
 * loading dialog covers the request from onPreExecute until onPostExecute, which then passes the
 * result to AsyncTaskBase. On failure the server's message appears in a banner that hides itself
 * after three seconds.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.fragment.SliderMyProfileFragment;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileListGiveFlowerRequest extends AsyncTaskBase{
	
	private String url = Config.PRE_SERVER + "service/flower.give";
	
	/**
	 * The Handler is created during construction, so it is bound to the constructing thread's
	 * looper, and the delayed banner hide runs on that thread.
	 */
	final Handler handler = new Handler(); 
	
	private JSONObject jsonobj;
	
	private TextView txtGiveFlowerIndex;
	
	private ListView listView;
	
	private TextView txtNumberFlower;
	
	private FrameLayout frameGiveFlowerNotEnough;
	
	private TextView txtMessage;
	
	private SliderMyProfileFragment sliderFragment;
	
	SharedPreferences sharedpreferences;
	
	LoadingDialog loading;
	
	public MyProfileListGiveFlowerRequest(Context context, JSONObject obj, TextView txtIndex, ListView list, TextView txtFlower, FrameLayout frameLayout, TextView msg, SliderMyProfileFragment sliderFragment) {
		this.context = context;
		jsonobj = obj;
		txtGiveFlowerIndex = txtIndex;
		listView = list;
		txtNumberFlower = txtFlower;
		frameGiveFlowerNotEnough = frameLayout;
		txtMessage = msg;
		this.sliderFragment = sliderFragment;
		// The application context is used for the preferences, so the stored count is shared
		// across the app rather than tied to this screen.
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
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
        JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
        return json;
	}
 
    @Override
    protected void onPostExecute(JSONObject json) {
    	loading.dismissLoadingDialog();
        super.onPostExecute(json);
    }

    @Override
	protected void doSuccessFunction(JSONObject json) throws JSONException{
		// Both counts are read before any view or preference changes, so a missing or non-numeric
		// key throws JSONException before the screen is touched.
		String newMyFlower = String.valueOf(json.getInt("my_nflower"));
		String modelNewFlower = String.valueOf(json.getInt("model_nflower"));
		txtNumberFlower.setText(newMyFlower);
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		// The count is stored as a string, so a count of 12 is saved as "12".
		editor.putString("num_flower", newMyFlower);
		editor.commit();
		
		txtNumberFlower.setText(newMyFlower);
		
		// The index text must be an integer. Empty or other text throws NumberFormatException,
		// which the declared JSONException does not cover.
		int index = Integer.parseInt(txtGiveFlowerIndex.getText().toString());
		if(index != -1){
			if(listView.getVisibility() != View.GONE){
				String postNewFlower = String.valueOf(json.getInt("num_flower"));
				// getChildAt counts only attached children, so index 3 is the fourth row on
				// screen, not adapter item 3. An index outside the attached rows gives null here.
				TextView txtFlower = (TextView) listView.getChildAt(index).findViewById(R.id.txtTime);
				txtFlower.setText(postNewFlower);
				Toast.makeText(context, "Give flower successfully!", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context, "Give flower successfully!", Toast.LENGTH_LONG).show();
			}
		}else{
			// Only the model's new count goes to the slider, and no toast is shown on this path.
			sliderFragment.doSuccessGiverFlower(modelNewFlower);
		}
		
		// The base hook runs after the local views and preferences are updated.
		super.doSuccessFunction(json);
	}
    
    @Override
    protected void showErrorMessage(JSONObject json) throws JSONException{  	
    	// The text comes from the "msg" key of the object passed in, and a missing key throws
    	// JSONException before the banner is shown.
    	txtMessage.setText(json.getString("msg"));
    	frameGiveFlowerNotEnough.setVisibility(View.VISIBLE);
    	// The banner is hidden 3000 ms later. Repeated errors each post their own hide, so an
    	// earlier hide can close a newer banner early.
    	handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            frameGiveFlowerNotEnough.setVisibility(View.GONE);
            } 
       }, 3000);
    }
}
