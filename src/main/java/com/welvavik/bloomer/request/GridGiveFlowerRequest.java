/*
 * Gives flowers from a grid screen and drives the amount-picker overlay itself, as a plain
 * AsyncTask with no shared base class. The JSON body is posted to the give endpoint, and
 * onPostExecute branches on the "status" field. On success the new balance is computed locally
 * from the cached count minus the amount sent, not read from the response, and the picker shows a
 * thank-you for three seconds. Otherwise a not-enough image shows for three seconds. After either
 * branch the insert frame is hidden and the grid is enabled.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GridGiveFlowerRequest extends AsyncTask<String, String, JSONObject>{
	
	private String url = Config.PRE_SERVER + "service/flower.give";
	private Context context;
    private JSONObject jsonobj;
    /**
     * Created with the constructing thread's Looper; the delayed callbacks below run on that
     * thread.
     */
    final Handler handler = new Handler();
    private FrameLayout backgroundTranparent;
    private Button btnGiveFlowerFive;
    private Button btnGiveFlowerTen;
    private Button btnGiveFlowerTwentyFive;
    private Button btnGiveFlowerCustom;
    private TextView txtThank;
    private TextView txtGiveFlowerIndex;
    private FrameLayout frameSelectFlower;
    private GridView gridView;
	SharedPreferences sharedpreferences;
    private TextView txtNumberFlower;
    private ImageView imgGiveFlowerNotEnough;
    private RelativeLayout frameInsertFlower;
	
	public GridGiveFlowerRequest(Context context,JSONObject jsonobj,FrameLayout backgroundTranparent,
			Button btnGiveFlowerFive,Button btnGiveFlowerTen,Button btnGiveFlowerTwentyFive,
			Button btnGiveFlowerCustom,TextView txtThank,TextView txtGiveFlowerIndex,
			FrameLayout frameSelectFlower,GridView gridView,TextView txtNumberFlower,
			ImageView imgGiveFlowerNotEnough,RelativeLayout frameInsertFlower){
		this.context = context;
		this.jsonobj = jsonobj;
		this.backgroundTranparent = backgroundTranparent;
		this.btnGiveFlowerFive = btnGiveFlowerFive;
		this.btnGiveFlowerTen = btnGiveFlowerTen;
		this.btnGiveFlowerTwentyFive = btnGiveFlowerTwentyFive;
		this.btnGiveFlowerCustom = btnGiveFlowerCustom;
		this.txtThank = txtThank;
		this.txtGiveFlowerIndex = txtGiveFlowerIndex;
		this.frameSelectFlower = frameSelectFlower;
		this.gridView = gridView;
		this.txtNumberFlower = txtNumberFlower;
		this.imgGiveFlowerNotEnough = imgGiveFlowerNotEnough;
		this.frameInsertFlower = frameInsertFlower;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
	}
	
	@Override
	protected JSONObject doInBackground(String... arg0) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		try {
			// A missing "status" throws JSONException, which also skips the cleanup after the
			// branches.
			if(json.getString("status").equals("success"))
			{
				backgroundTranparent.setVisibility(View.GONE);
				btnGiveFlowerFive.setVisibility(View.GONE);
				btnGiveFlowerTen.setVisibility(View.GONE);
				btnGiveFlowerTwentyFive.setVisibility(View.GONE);
				btnGiveFlowerCustom.setVisibility(View.GONE);
				txtThank.setVisibility(View.VISIBLE);
				// Example: a cached "40" and a body num_flower of 5 give 35. A missing cache
				// counts as "0", and a non-numeric cached value throws NumberFormatException,
				// caught below.
				int newFlower = Integer.parseInt(sharedpreferences.getString("num_flower", "0"))
						- jsonobj.getInt("num_flower");
				Editor editor = sharedpreferences.edit();
				editor.putString("num_flower", String.valueOf(newFlower));
				editor.commit();
				txtNumberFlower.setText(String.valueOf(newFlower));

		        handler.postDelayed(new Runnable(){
		        	 
		            @Override
		            public void run() {
		                txtThank.setVisibility(View.GONE);
		                // The selection frame is hidden only if the backdrop is still gone after
		                // three seconds; if it was made visible again meanwhile, the frame stays.
		                if(backgroundTranparent.getVisibility() == FrameLayout.GONE){
		                	frameSelectFlower.setVisibility(View.GONE);
		                }
		                // The four amount buttons are restored, so the picker is ready for the
		                // next give.
		                btnGiveFlowerFive.setVisibility(View.VISIBLE);
		    			btnGiveFlowerTen.setVisibility(View.VISIBLE);
		    			btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
		    			btnGiveFlowerCustom.setVisibility(View.VISIBLE);

		            }
		        }, 3000);
			}
			else
			{
				// Any status other than "success" takes this branch: the picker closes at once and
				// the cached balance is left as it was.
				imgGiveFlowerNotEnough.setVisibility(View.VISIBLE);
				backgroundTranparent.setVisibility(View.GONE);
				frameSelectFlower.setVisibility(View.GONE);
				
		        handler.postDelayed(new Runnable(){
		        	 
		            @Override
		            public void run() {
		                imgGiveFlowerNotEnough.setVisibility(View.GONE);
		            }
		        }, 3000);
			}
			// Runs after either branch, but not when an exception was thrown above.
			frameInsertFlower.setVisibility(View.GONE);
			gridView.setEnabled(true);
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
