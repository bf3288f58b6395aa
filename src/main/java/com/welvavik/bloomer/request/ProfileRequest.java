/*
 * Loads the signed-in user's own profile on a background thread and fills a set of views supplied
 * by the caller. The constructor configures the shared ImageLoader singleton and builds rounded
 * avatar options. doInBackground fetches the JSON with the access token as a query parameter.
 * onPostExecute runs on the UI thread and writes name, rank, bio, location, counters and flower
 * balance into the views, saves that balance in default SharedPreferences, and loads the same
 * photo into both the avatar and the frame background. A non-success status instead shows the
 * server's error message as a toast.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.BgImageAware;
import com.welvavik.bloomer.ProfileActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileRequest extends AsyncTask<String, String, JSONObject> {

	/**
	 * Endpoint for the caller's own profile; only the access token is appended, never a user id.
	 */
	private String url = Config.PRE_SERVER +"account/profile.me";
	
	private Context context;
	private String access_token;
	private TextView profileUserName;
	private TextView profileRank;
	private EditText profileAboutMe;
	private TextView profileLiving;
	private TextView profileSponsor;
	private TextView profileFlower;
	private LinearLayout frameProfileInfo;
	
	private ImageView profileAvatar;
	
	private TextView txtNumberFlower;
	private String uid;

	/**
	 * ImageLoader is a process-wide singleton, so this field and the later
	 * ImageLoader.getInstance() call reach the same object.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions defaultOptions;

	
	public ProfileRequest(Context context, String access_token, TextView profileUserName, TextView profileRank,
			EditText profileAboutMe, TextView profileLiving, TextView profileSponsor, TextView profileFlower, LinearLayout frameProfileInfo,
			ImageView profileAvatar, TextView txtNumberFlower, String uid) {
		
		this.context = context;
		this.access_token = access_token;

		this.profileUserName = profileUserName;
		this.profileRank = profileRank;
		this.profileAboutMe = profileAboutMe;
		this.profileLiving = profileLiving;
		this.profileSponsor = profileSponsor;
		this.profileFlower = profileFlower;
		this.frameProfileInfo = frameProfileInfo;
		this.profileAvatar = profileAvatar;
		this.txtNumberFlower = txtNumberFlower;
		this.uid = uid;
		
	    // Avatar options: RoundedBitmapDisplayer(150) rounds corners with a 150-pixel radius,
	    // RGB_565 stores two bytes per pixel with no alpha, and both caches let a repeat load skip
	    // the network.
	    defaultOptions = new DisplayImageOptions.Builder()
	        .displayer(new RoundedBitmapDisplayer(150))
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .cacheOnDisk(true)
	        .cacheInMemory(true)
	        .build();
	    
        // init runs every time a task is constructed, but the library keeps the first
        // configuration it receives and ignores later ones.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build();
        imageLoader.init(config);

	}
	
	@Override
	protected JSONObject doInBackground(String... params) {

        JsonParser jParser = new JsonParser(context);

		// The params passed to execute are ignored; the parsed JSON is handed unchanged to
		// onPostExecute.
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token);

		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {

		try {
			// Only the exact string "success" counts; anything else takes the error branch, which
			// expects an "error" object holding "msg".
			if (json.getString("status").equals("success")){
				JSONObject user = json.getJSONObject("user");
				
				profileUserName.setText(user.getString("name"));
				// The text is set before the visibility check: rank "12" shows "#12 @Monthly
				// rank", while rank "0" hides the view.
				profileRank.setText("#" + user.getString("rank") + " @Monthly rank");
				
				if (user.getString("rank").equals("0")) {
					profileRank.setVisibility(View.GONE);
				} else {
					profileRank.setVisibility(View.VISIBLE);
				}
				
				
				profileAboutMe.setText(user.getString("about_me"));
				profileLiving.setText(user.getString("living_in"));
				profileSponsor.setText(user.getString("sponsors") + "\nSPONSORS");
				profileFlower.setText(user.getString("num_received_flower") + "\nFLOWERS");	
				
				// The viewer's own balance is shown here and also saved under the key num_flower;
				// commit writes it synchronously before returning.
				txtNumberFlower.setText(user.getString("your_num_flower"));

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("num_flower", user.getString("your_num_flower"));
				editor.commit();
				
				// The false argument makes the loader size the image from layout parameters
				// instead of the view's measured size.
				ImageAware imageAwareAvatar = new ImageViewAware(profileAvatar, false);
				imageLoader.displayImage(Config.PRE_SERVER + "picture/hprofile-xp-11/" + user.getString("photo_id") + "-o.jpg", imageAwareAvatar, defaultOptions);

				profileAvatar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent modelProfile = new Intent(context, ProfileActivity.class);
						// uid is parsed only when the avatar is tapped, so a non-numeric uid
						// throws NumberFormatException at that moment, not here.
						modelProfile.putExtra("uid", Integer.parseInt(uid));
						context.startActivity(modelProfile);
					}
				});
				
				// Same URL as the avatar, but drawn onto the LinearLayout through BgImageAware and
				// with no explicit options, so the loader's configured defaults apply instead of
				// the rounded ones.
				ImageAware imageAwareBg = new BgImageAware(frameProfileInfo);
				ImageLoader.getInstance().displayImage(Config.PRE_SERVER + "picture/hprofile-xp-11/" + user.getString("photo_id") + "-o.jpg", imageAwareBg);
	
			} else {
				JSONObject error = json.getJSONObject("error");
				
				String msg = error.getString("msg");
				
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A missing key stops filling at that point; views already set keep their new values
			// and nothing is shown to the user.
			e.printStackTrace();
		}
	}
	
	public int pxFromDp(final float dp) {
	    // Multiplies by screen density and truncates: 3 dp at density 1.5 gives 4.5, returned as
	    // 4.
	    return (int) (dp * context.getResources().getDisplayMetrics().density);
	}
	
	public int dpFromPx(final float px) {
		// Inverse of pxFromDp, also truncated: 45 px at density 2.0 gives 22.
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

}
