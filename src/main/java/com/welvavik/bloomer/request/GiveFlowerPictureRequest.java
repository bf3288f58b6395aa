/*
 * Sends a give-flower request for a picture post and updates the counters on screen. The prepared
 * JSON body is posted through JsonParser. On success the sender's new balance and the post's new
 * total are shown, the balance is cached under "num_flower", and either a tap hint or a toast
 * appears. The empty hooks changeCurrentFlowerPost and doAfterSuccessFunction let subclasses
 * react, and the error hook shows the server message in an overlay that hides itself after three
 * seconds.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveFlowerPictureRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER + "service/flower.give";
    private JSONObject jsonobj;
    /**
     * new Handler() binds to the Looper of the thread that builds this object, so it must be built
     * on the UI thread for the delayed hide callbacks to run where views may be changed.
     */
    final Handler handler = new Handler();
    private FrameLayout frameGiveFlowerNotEnough;
    private TextView txtMessage;
    private LinearLayout layoutTapMessage;
	private TextView txtNumberFlower;
	private TextView txtFlower;
    private boolean my_post;
	LoadingDialog loading;
	SharedPreferences sharedpreferences;
	
	public GiveFlowerPictureRequest(Context context,JSONObject jsonobj
			,FrameLayout frameGiveFlowerNotEnough,TextView txtMessage
			,LinearLayout layoutTapMessage,TextView txtNumberFlower,TextView txtFlower,boolean my_post){
		this.context = context;
		this.jsonobj = jsonobj;
		this.frameGiveFlowerNotEnough = frameGiveFlowerNotEnough;
		this.txtMessage = txtMessage;
		this.layoutTapMessage = layoutTapMessage;
		this.txtNumberFlower = txtNumberFlower;
		this.txtFlower = txtFlower;
		this.my_post = my_post;
		loading = new LoadingDialog(context);
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		loading.showLoadingDialog();
	}
	
	@Override
	protected JSONObject doInBackground(String... arg0) {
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
		// Both counts are read before any view changes, so a missing key throws before the screen
		// shows a partial update.
		String newMyFlower = String.valueOf(json.getInt("my_nflower"));
		String postNewFlower = String.valueOf(json.getInt("num_flower"));
		txtNumberFlower.setText(newMyFlower);
		txtFlower.setText(postNewFlower);
        this.changeCurrentFlowerPost(postNewFlower);

        Editor editor = sharedpreferences.edit();
        editor.putString("num_flower", newMyFlower);
        editor.commit();

        // The hint appears only when the receiver is not yet a favourite and the post is not the
        // user's own; it hides after 3000 ms.
        if (!json.getBoolean("isFav") && !my_post)
        {
            layoutTapMessage.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable(){
                public void run(){
                    layoutTapMessage.setVisibility(View.GONE);
                }
            }, 3000);
        }
        else{
            Toast.makeText(context, "Give flower successfully!", Toast.LENGTH_LONG).show();
        }
        // This hook runs after the UI and cache updates but before the base-class success
        // handling.
        doAfterSuccessFunction();
		super.doSuccessFunction(json);
	}
    /**
     * Empty by default; subclasses override these to add work after a successful give or to update
     * the post's count elsewhere.
     */
    protected void doAfterSuccessFunction(){}
    protected void changeCurrentFlowerPost(String flower){}
    @Override
    protected void showErrorMessage(JSONObject error) throws JSONException
    {
        // A missing "msg" throws JSONException before the overlay is shown.
        txtMessage.setText(error.getString("msg"));
        frameGiveFlowerNotEnough.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable(){
            public void run(){
                frameGiveFlowerNotEnough.setVisibility(View.GONE);
            }
        }, 3000);
    }
}
