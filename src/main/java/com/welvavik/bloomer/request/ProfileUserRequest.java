/*
 * Loads another user's profile, identified by uid, and fills the profile views. The response has a
 * nested rank object and no flower balance or click handler. The avatar uses rounded options; the
 * background photo uses unrounded photoOptions and a listener that, once the bitmap arrives,
 * resizes the frame to a square as wide as the screen. After the views are filled on success, it
 * casts the context to ProfileActivity and calls setUpdatedProfile, so the task must be created
 * with that activity as its context.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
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
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUserRequest extends AsyncTask<String, String, JSONObject> {

	/**
	 * Unlike profile.me, this endpoint takes both the token and the target user's id.
	 */
	private String url = Config.PRE_SERVER +"account/profile.fetch";
	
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
	
	private String uid;

	ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions defaultOptions;
    /**
     * Same caching and pixel format as defaultOptions but without rounding, used for the
     * background photo.
     */
    DisplayImageOptions photoOptions;
    /**
     * Supplied by the caller; only widthPixels is read, inside the image listener.
     */
    DisplayMetrics metrics;

	
	public ProfileUserRequest(Context context, String access_token, TextView profileUserName, TextView profileRank,
			EditText profileAboutMe, TextView profileLiving, TextView profileSponsor, TextView profileFlower, LinearLayout frameProfileInfo,
			ImageView profileAvatar, String uid, DisplayMetrics metrics) {
		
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
		this.uid = uid;
		this.metrics = metrics;
		
	    defaultOptions = new DisplayImageOptions.Builder()
    	        .displayer(new RoundedBitmapDisplayer(150))
    	        .bitmapConfig(Bitmap.Config.RGB_565)
    	        .cacheOnDisk(true)
    	        .cacheInMemory(true)
    	        .build();
	    
	    photoOptions = new DisplayImageOptions.Builder()
		        .bitmapConfig(Bitmap.Config.RGB_565)
		        .cacheOnDisk(true)
		        .cacheInMemory(true)
		        .build();
	    
        // Sets the rounded options as the defaults, though both displayImage calls below pass
        // their own options.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
        	.defaultDisplayImageOptions(defaultOptions)
        	.build();
        imageLoader.init(config);
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {

        JsonParser jParser = new JsonParser(context);

		// For uid "42" the request ends with "&user_id=42" after the access token.
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token + "&user_id=" + uid);

		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {

		try {
			if (json.getString("status").equals("success")){
				JSONObject user = json.getJSONObject("user");
				
				profileUserName.setText(user.getString("name"));
				// Rank is read as user.rank.rank here; if "rank" is not an object, the
				// JSONException skips every later step, including setUpdatedProfile.
				profileRank.setText("#" + user.getJSONObject("rank").getString("rank") + " @Monthly rank");
				
				if (user.getJSONObject("rank").getString("rank").equals("0")) {
					profileRank.setVisibility(View.GONE);
				} else {
					profileRank.setVisibility(View.VISIBLE);
				}
				
				
				profileAboutMe.setText(user.getString("about_me"));
				profileLiving.setText(user.getString("living_in"));
				profileSponsor.setText(user.getString("sponsors") + "\nSPONSORS");
				profileFlower.setText(user.getString("num_received_flower") + "\nFLOWERS");	

				
				ImageAware imageAwareAvatar = new ImageViewAware(profileAvatar, false);
				imageLoader.displayImage(Config.PRE_SERVER + "picture/hprofile-xp-11/" + user.getString("photo_id") + "-o.jpg", imageAwareAvatar, defaultOptions);

				
				ImageAware imageAwareBg = new BgImageAware(frameProfileInfo);
				// The listener runs on the UI thread after the background bitmap has been
				// delivered.
				ImageLoader.getInstance().displayImage(Config.PRE_SERVER + "picture/hprofile-xp-11/" + user.getString("photo_id") + "-o.jpg", imageAwareBg , photoOptions,new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
				
						// Screen width is used for both sides, so a 1080-pixel-wide screen gives a
						// 1080 by 1080 frame; requestLayout makes the edited parameters take
						// effect.
						frameProfileInfo.getLayoutParams().height = metrics.widthPixels ;
						frameProfileInfo.getLayoutParams().width = metrics.widthPixels;
						frameProfileInfo.requestLayout();
					}
				});
				// Called right after both image requests are queued, not when they finish; a
				// context that is not a ProfileActivity throws ClassCastException here.
				ProfileActivity profileActivity = (ProfileActivity) context;
				profileActivity.setUpdatedProfile();

				
	
			} else {
				JSONObject error = json.getJSONObject("error");
				
				String msg = error.getString("msg");
				
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int pxFromDp(final float dp) {
	    // 4 dp at density 3.0 gives 12 px.
	    return (int) (dp * context.getResources().getDisplayMetrics().density);
	}
	
	public int dpFromPx(final float px) {
		// 100 px at density 3.0 gives 33.3, truncated to 33.
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

}
