/*
 * Posts a give-flower request built by the caller and reflects the result in the given views. The
 * result goes to AsyncTaskBase's onPostExecute after the loading dialog is dismissed, and this
 * class overrides its doSuccessFunction and showErrorMessage hooks. On success the new flower
 * count is shown, saved to preferences and confirmed with a toast. On error the message is shown
 * in a banner that hides itself after three seconds.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ListGiveFlowerRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "service/flower.give";
	LoadingDialog loading;
	private TextView txtNumberFlower;
	private FrameLayout frameGiveFlowerNotEnough;
	private TextView txtMessage;

	private RelativeLayout frameInsertFlower;
	
	private JSONObject jsonobj;
	
	/**
	 * Created when the task is constructed, so it is bound to that thread's looper; it is used
	 * only to hide the error banner later.
	 */
	final Handler handler = new Handler();
	
	SharedPreferences sharedpreferences;
	
	public ListGiveFlowerRequest(Context context, JSONObject jsonobj, TextView txtNumberFlower , FrameLayout frameGiveFlowerNotEnough, TextView txtMessage, RelativeLayout frameInsertFlower) 
	{
		this.context = context;
		this.jsonobj = jsonobj;
		this.txtNumberFlower = txtNumberFlower;
		this.frameGiveFlowerNotEnough = frameGiveFlowerNotEnough;
		this.txtMessage = txtMessage;	
		this.frameInsertFlower = frameInsertFlower;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() );			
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
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {		
		loading.dismissLoadingDialog();		
		super.onPostExecute(json);
	}
	
	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		
		// The server sends the count as an int, but it is stored as a string under "num_flower",
		// the same key and type LoginRequest writes at login.
		String newMyFlower = String.valueOf(json.getInt("my_nflower") );
		txtNumberFlower.setText(newMyFlower);
		SharedPreferences.Editor editor = sharedpreferences.edit(); 
		editor.putString("num_flower", newMyFlower); 
		// commit writes synchronously, so the new count is saved before the toast appears and
		// before the base class continues.
		editor.commit();
		txtNumberFlower.setText(newMyFlower);
		Toast.makeText(context, "Give flower successfully!", Toast.LENGTH_LONG).show();
		super.doSuccessFunction(json);
		
	}
	@Override
	protected void showErrorMessage(JSONObject json) throws JSONException {
		
		// Here the message is read from a top-level "msg" key, not from a nested "error" object as
		// in the other requests.
		txtMessage.setText(json.getString("msg"));
		frameGiveFlowerNotEnough.setVisibility(View.VISIBLE);
		// Each error posts its own hide runnable, so after two quick errors the banner is hidden
		// three seconds after the first one, even if the second message is showing.
		handler.postDelayed(new Runnable() {
            public void run() {
                frameGiveFlowerNotEnough.setVisibility(View.GONE);
            }
        }, 3000);
	}
}
