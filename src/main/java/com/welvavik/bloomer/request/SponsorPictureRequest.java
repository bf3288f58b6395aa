/*
 * Fetches the sponsors of one post and fills a given LinearLayout with one row per sponsor. The
 * constructor sets up the shared ImageLoader, the display options and a loading dialog.
 * onPreExecute shows the dialog, doInBackground sends a GET with the inherited access and device
 * tokens plus post_id, and onPostExecute hides the dialog before passing the response on to
 * AsyncTaskBase. doSuccessFunction rebuilds the rows, links taps to the profile and chat screens,
 * and ends by calling doFinishedFunction.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.ChatActivity;
import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SponsorPictureRequest extends AsyncTaskBase
{
	/**
	 * ImageLoader.getInstance returns the library's singleton, so the init call in the constructor
	 * configures the same instance that the rest of the app uses.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater inflater;
	DisplayImageOptions imgOptions;
	private String url = Config.PRE_SERVER + "sponsor/sponsors.post.fetch";
	private String post_id;
	LinearLayout contentRaceSponsor;
	LoadingDialog loading;
	public SponsorPictureRequest(Context context, String post_id, LinearLayout contentRaceSponsor)
	{
		this.context = context;
		this.post_id = post_id;
		this.contentRaceSponsor = contentRaceSponsor;
		inflater = LayoutInflater.from(context);
	    // Avatars are cached in memory and on disk; RGB_565 uses two bytes per pixel with no alpha
	    // channel, half the memory of ARGB_8888.
	    imgOptions = new DisplayImageOptions.Builder()
	    .cacheInMemory(true)
        .cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
	    // The configuration is built from the application context rather than the passed-in
	    // context.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build();
	    imageLoader.init(config);
	    
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		loading.showLoadingDialog();
	}
	
	@Override
	protected JSONObject doInBackground(String... params)
	{
		JsonParser jParser = new JsonParser(context);
		
		// Values are appended without URL encoding; for example, post_id "42" ends the query with
		// &post_id=42.
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token + "&device_token=" + device_token + "&post_id=" + post_id);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json)
	{
		// The dialog is dismissed before super, so it is gone whatever AsyncTaskBase then does
		// with the response.
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}
	
	protected void doSuccessFunction(JSONObject json) throws JSONException
	{
		// Removes rows left from an earlier run, so running the request again replaces the list
		// instead of adding to it.
		if (contentRaceSponsor.getChildCount()>0){
			contentRaceSponsor.removeAllViews();
		}
		
		// getJSONArray throws JSONException if "sponsors" is absent, and by then the old rows are
		// already gone; an empty array leaves the layout empty but still reaches
		// doFinishedFunction.
		JSONArray sponsors = json.getJSONArray("sponsors");
		
		final int length = sponsors.length();
		for(int i=0;i<length;i++)
		{
			JSONObject sponsor = sponsors.getJSONObject(i);
			final String nameSponsor = sponsor.getString("screen_name");
			String numberFlower = sponsor.getString("num_flower");
			String avatar = sponsor.getString("avatar");
			final String idSponsor = sponsor.getString("uid");
			boolean isActiveProfile = sponsor.getBoolean("isActiveProfile");
			// The row is inflated with no parent, so the root's layout_ attributes are dropped and
			// addView below gives it the LinearLayout's default params.
			final View v = inflater.inflate(R.layout.item_list_sponsor, null, false);
			
			setContentSponsor(v, idSponsor, nameSponsor, avatar, numberFlower);
			
			// Only active profiles get tap handling; inactive rows show the avatar, name and
			// flower count but react to nothing and never get a chat icon.
			if (isActiveProfile)
			{				
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v){
						Intent modelProfile = new Intent(context, OtherProfileActivity.class);
						// The uid arrives as a string and is parsed only when the row is tapped; a
						// non-numeric uid throws NumberFormatException at that moment.
						modelProfile.putExtra("uid", Integer.parseInt(idSponsor));
						modelProfile.putExtra("name", nameSponsor);
						context.startActivity(modelProfile);
					}
				});
				// If "is_chat" is missing, the icon keeps the layout's default visibility; if
				// is_chat is false, the icon is shown but keeps its default image and has no
				// listener.
				if(sponsor.has("is_chat")){
					boolean isChat = sponsor.getBoolean("is_chat");
					ImageView imgChat = (ImageView)v.findViewById(R.id.imgChat);
					imgChat.setVisibility(View.VISIBLE);
					if(isChat){
						imgChat.setImageResource(R.drawable.btn_chat_active);
						imgChat.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent chat = new Intent(context, ChatActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("uid", Integer.parseInt(idSponsor));
								bundle.putString("user_name", nameSponsor);
								chat.putExtras(bundle);
								context.startActivity(chat);
							}
						});
					}
				}
			}
			contentRaceSponsor.addView(v);
		}
		doFinishedFunction();
	}
	
	/**
	 * Empty hook called once all rows have been added, so a subclass can act after the list is
	 * complete.
	 */
	protected void doFinishedFunction(){}
	
	/**
	 * The avatar loads asynchronously into the CircleImageView, while the name and flower count
	 * are set at once.
	 */
	private void setContentSponsor(View v, String idSponsor, String nameSponsor, String avatarUrl, String numberFlower)
	{
		CircleImageView avatar = (CircleImageView)v.findViewById(R.id.imgAvatar);
		// false tells the wrapper not to check the view's actual measured size when sizing the
		// decoded bitmap.
		ImageAware imageAware = new ImageViewAware(avatar, false);
    	imageLoader.displayImage(avatarUrl, imageAware, imgOptions);
    	
    	TextView txtName =(TextView)v.findViewById(R.id.txtName);
    	txtName.setText(nameSponsor);
    	
    	TextView txtContent =(TextView)v.findViewById(R.id.txtContent);
    	txtContent.setText(numberFlower);
    	
	}
}
