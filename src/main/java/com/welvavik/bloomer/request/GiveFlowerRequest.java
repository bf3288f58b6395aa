/*
 * Gives flowers to a user shown in the slider screen and updates that user's entry. The request
 * body is posted to the give endpoint with a loading dialog shown around it. On success the
 * receiver id is copied from the body into favoriteId, and the sender's balance is shown and
 * cached. The new total goes either to the slider's top entry or to one card in a two-column list,
 * chosen by the index held in txtGiveFlowerIndex. Error responses show the server message in an
 * overlay for three seconds.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.fragment.SliderFragment;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GiveFlowerRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER + "service/flower.give";
    private JSONObject jsonobj;
    private TextView favoriteId;
    private LinearLayout layoutTapMessage;
    private TextView txtGiveFlowerIndex;
    private FrameLayout frameSelectFlower;
    private LinearLayout listRaceLeft;
    private LinearLayout listRaceRight;
    private TextView txtNumberFlower;
    /**
     * Bound to the constructing thread's Looper, so all the 3000 ms hide callbacks below run on
     * that thread.
     */
    final Handler handler = new Handler();
    private TextView flowerTop;
    private SliderFragment sliderFragment;
    private FrameLayout frameGiveFlowerNotEnough;
    private TextView txtMessage;
	SharedPreferences sharedpreferences;
	LoadingDialog loading;

	public GiveFlowerRequest(Context context,JSONObject jsonobj,LinearLayout layoutTapMessage
			,TextView favoriteId,TextView txtGiveFlowerIndex,FrameLayout frameSelectFlower,
			LinearLayout listRaceLeft,LinearLayout listRaceRight,TextView txtNumberFlower,
			SliderFragment sliderFragment,FrameLayout frameGiveFlowerNotEnough,TextView txtMessage){
		this.context = context;
		this.jsonobj = jsonobj;
		this.layoutTapMessage = layoutTapMessage;
		this.favoriteId = favoriteId;
		this.txtGiveFlowerIndex = txtGiveFlowerIndex;
		this.frameSelectFlower = frameSelectFlower;
		this.listRaceLeft = listRaceLeft;
		this.listRaceRight = listRaceRight;
		this.txtNumberFlower = txtNumberFlower;
		// flowerTop is captured from the fragment here, so the view present at construction is the
		// one updated later.
		this.flowerTop = sliderFragment.flowerTop;
		this.sliderFragment = sliderFragment;
		this.frameGiveFlowerNotEnough = frameGiveFlowerNotEnough;
		this.txtMessage = txtMessage;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
		loading = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}
	
	@Override
	protected JSONObject doInBackground(String... arg0) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException
	{
		// The receiver id comes from the request body, not the response, so the body must contain
		// an integer "receiver".
		favoriteId.setText(String.valueOf(jsonobj.getInt("receiver")));
		final String newMyFlower = String.valueOf(json.getInt("my_nflower"));
        final String modelNewFlower = String.valueOf(json.getInt("num_flower"));
        txtNumberFlower.setText(newMyFlower);

        // Cached under the same "num_flower" key that GridGiveFlowerRequest reads to compute its
        // next balance.
        Editor editor = sharedpreferences.edit();
        editor.putString("num_flower", newMyFlower);
        editor.commit();

		// An index of -1 means the flower went to the top slider entry
		if (Integer.parseInt(txtGiveFlowerIndex.getText().toString()) == -1)
		{
			flowerTop.setText(modelNewFlower);
            // If the receiver is not yet a favourite, the add-favourite badge on the top entry
            // shows for 3000 ms; otherwise a toast confirms the gift.
            if (!json.getBoolean("isFav"))
            {
                sliderFragment.imgAddFavourite.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable(){
                    public void run(){
                        sliderFragment.imgAddFavourite.setVisibility(View.GONE);
                    }
                }, 3000);
            }
            else{
                Toast.makeText(context, "Give flower successfully!", Toast.LENGTH_LONG).show();
            }
		}
		else{
            final ViewGroup v;
			// The index text must parse as an integer; otherwise parseInt throws
			// NumberFormatException, which this method does not catch.
			final int index = Integer.parseInt(txtGiveFlowerIndex.getText().toString());
			// Odd indices live in the left column, even ones in the right column
			if((index % 2) == 1){
				// Index to child position: 1 gives left child 0, 3 gives left child 1, 2 gives
				// right child 0, and 4 gives right child (4-1)/2 = 1 by integer division.
				v = (ViewGroup) listRaceLeft.getChildAt((index-1)/2);
				TextView tv = (TextView)v.findViewById(R.id.txtFlower);
				tv.setText(modelNewFlower);	
			}
			else
			{
				v = (ViewGroup) listRaceRight.getChildAt((index-1)/2);
				TextView tv = (TextView)v.findViewById(R.id.txtFlower);
				tv.setText(modelNewFlower);
			}
            if (!json.getBoolean("isFav")){
                // The badge is looked up inside the same card whose count was just changed, so it
                // marks that user.
                final CircleImageView imgAddFavourite = (CircleImageView)v.findViewById(R.id.imgAddFavourite);
                imgAddFavourite.setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable(){
                    public void run(){
                        imgAddFavourite.setVisibility(View.GONE);
                    }
                }, 3000);
            }
            else{
                Toast.makeText(context, "Give flower successfully!", Toast.LENGTH_LONG).show();
            }
		}
        // The tap hint is shown after every successful give, whichever entry was updated.
        layoutTapMessage.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable(){
            public void run(){
                layoutTapMessage.setVisibility(View.GONE);
            }
        }, 3000);
		super.doSuccessFunction(json);
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}
	
	@Override
	protected void showErrorMessage(JSONObject error) throws JSONException
	{
		// The error path leaves the balance, cache and entries unchanged and only shows the
		// message for three seconds.
		txtMessage.setText(error.getString("msg"));
		frameGiveFlowerNotEnough.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable(){
			 
            @Override
            public void run() {
                frameGiveFlowerNotEnough.setVisibility(View.GONE);
            }
 
        }, 3000);
	}

}
