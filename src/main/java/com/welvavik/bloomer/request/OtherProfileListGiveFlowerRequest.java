/*
 * Sends a give-flower POST for another user's profile and, on success, shows the user's new flower
 * count and saves it to the default SharedPreferences. If txtGiveFlowerIndex holds -1, the slider
 * fragment gets the model's new count and the "isFav" flag. Otherwise the row at that
 * attached-child position shows the post's new count. When "isFav" is false, that row reveals its
 * tap-message layout for three seconds instead of showing a toast. A loading dialog covers the
 * request, and server errors show in a banner that hides after three seconds.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.fragment.SliderOtherProfileFragment;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherProfileListGiveFlowerRequest extends AsyncTaskBase{
	
	private String url = Config.PRE_SERVER + "service/flower.give";
	
	/**
	 * The Handler is bound to the constructing thread's looper, and it runs both delayed hides:
	 * the error banner and the row's tap message.
	 */
	final Handler handler = new Handler(); 
	
	private JSONObject jsonobj;
	
	private TextView txtGiveFlowerIndex;
	
	private ListView listView;
	
	private TextView txtNumberFlower;
	
	private FrameLayout frameGiveFlowerNotEnough;
	
	private TextView txtMessage;
	
	private SliderOtherProfileFragment sliderFragment;
	
	SharedPreferences sharedpreferences;
	
	LoadingDialog loading;
	
	public OtherProfileListGiveFlowerRequest(Context context, JSONObject obj, TextView txtIndex, ListView list, TextView txtFlower, FrameLayout frameLayout, TextView msg, SliderOtherProfileFragment sliderFragment) {
		this.context = context;
		jsonobj = obj;
		txtGiveFlowerIndex = txtIndex;
		listView = list;
		txtNumberFlower = txtFlower;
		frameGiveFlowerNotEnough = frameLayout;
		txtMessage = msg;
		this.sliderFragment = sliderFragment;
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
		// Both counts are read before anything changes, so a missing key throws JSONException with
		// the views and preferences untouched.
		String newMyFlower = String.valueOf(json.getInt("my_nflower"));
		String modelNewFlower = String.valueOf(json.getInt("model_nflower"));
		txtNumberFlower.setText(newMyFlower);
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("num_flower", newMyFlower);
		editor.commit();
		
		// The index text must parse as an integer. Other text throws NumberFormatException, which
		// the declared JSONException does not cover.
		int index = Integer.parseInt(txtGiveFlowerIndex.getText().toString());
		if(index != -1){
			if(listView.getVisibility() != View.GONE){
				String postNewFlower = String.valueOf(json.getInt("num_flower"));
				// getChildAt counts only attached children, so the index is a position on screen,
				// not an adapter position.
				TextView txtFlower = (TextView) listView.getChildAt(index).findViewById(R.id.txtTime);
				txtFlower.setText(postNewFlower);
				// "isFav" is read only on the list path. A response without it throws
				// JSONException after the count has already been updated.
				if(!json.getBoolean("isFav")){
					// The layout is declared final so the delayed Runnable can hide the same row
					// view three seconds later.
					final LinearLayout layoutTapMessage = (LinearLayout) listView.getChildAt(index).findViewById(R.id.layoutTapMessage);
					layoutTapMessage.setVisibility(View.VISIBLE);
					handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			            	layoutTapMessage.setVisibility(View.GONE);
			            } 
			       }, 3000);
				}else{
					Toast.makeText(context, "Give flower successfully!", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(context, "Give flower successfully!", Toast.LENGTH_LONG).show();
			}
		}else{
			// The slider path also reads "isFav", so that key is required there too.
			sliderFragment.doSuccessGiverFlower(modelNewFlower, json.getBoolean("isFav"));
		}
		
		super.doSuccessFunction(json);
	}
    
    @Override
    protected void showErrorMessage(JSONObject json) throws JSONException{  	
    	// The message comes from the "msg" key of the object passed in, and a missing key throws
    	// JSONException before the banner is shown.
    	txtMessage.setText(json.getString("msg"));
    	frameGiveFlowerNotEnough.setVisibility(View.VISIBLE);
    	handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            frameGiveFlowerNotEnough.setVisibility(View.GONE);
            } 
       }, 3000);
    }
}
