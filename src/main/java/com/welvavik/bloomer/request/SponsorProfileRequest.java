/*
 * Fetches the sponsors of a user by uid and fills a LinearLayout with one row per sponsor,
 * handling the chat icon for every row whatever its profile state. The constructor sets up the
 * shared image loader, its options and a loading dialog. doInBackground sends a GET with the
 * inherited tokens and user_id; onPostExecute logs the raw response, hides the dialog and passes
 * the response to AsyncTaskBase. doSuccessFunction first marks the host profile screen as having
 * sponsors, then rebuilds the rows.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.ChatActivity;
import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.MyProfileActivity;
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

public class SponsorProfileRequest extends AsyncTaskBase {
	/**
	 * This is the library's singleton, so the init call in the constructor configures the instance
	 * shared across the app.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	LayoutInflater inflater;
	DisplayImageOptions imgOptions;
	private String url = Config.PRE_SERVER + "sponsor/sponsors.fetch";
	private String uid;
	LinearLayout contentRaceSponsor;
	LoadingDialog loading;

	public SponsorProfileRequest(Context context, LinearLayout contentRaceSponsor, String uid) {
		this.context = context;
		this.contentRaceSponsor = contentRaceSponsor;
		this.uid = uid;
		inflater = LayoutInflater.from(context);
		// Cached in memory and on disk; RGB_565 stores two bytes per pixel with no alpha.
		imgOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext()).build();
		imageLoader.init(config);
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

		// user_id is appended without encoding; for example, uid "7" ends the query with
		// &user_id=7.
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token + "&user_id="
				+ uid);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// Logs the full response under the tag "T" before the dialog is dismissed.
		Log.e("T", json.toString());
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	/**
	 * Used for sponsors with no "is_chat" key: only the avatar, name and flower count are set, so
	 * the chat icon keeps its layout defaults.
	 */
	private void setContentSponsor(View v, String idSponsor, String nameSponsor,
			String numberFlower, String avatar_url) {
		CircleImageView avatar = (CircleImageView) v
				.findViewById(R.id.imgAvatar);
		ImageAware imageAware = new ImageViewAware(avatar, false);
		imageLoader.displayImage(avatar_url, imageAware, imgOptions);

		TextView txtName = (TextView) v.findViewById(R.id.txtName);
		txtName.setText(nameSponsor);

		TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
		txtContent.setText(numberFlower);

	}
	
	/**
	 * Used when "is_chat" is present: the icon is shown in both cases, but only true switches in
	 * the active image and opens ChatActivity when tapped.
	 */
	private void setContentSponsor(View v, final String idSponsor, final String nameSponsor,
			String numberFlower, String avatar_url, boolean is_chat) {
		CircleImageView avatar = (CircleImageView) v
				.findViewById(R.id.imgAvatar);
		ImageAware imageAware = new ImageViewAware(avatar, false);
		imageLoader.displayImage(avatar_url, imageAware, imgOptions);

		TextView txtName = (TextView) v.findViewById(R.id.txtName);
		txtName.setText(nameSponsor);

		TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
		txtContent.setText(numberFlower);
		ImageView imgChat = (ImageView)v.findViewById(R.id.imgChat);
		imgChat.setVisibility(View.VISIBLE);
		if(is_chat){
			imgChat.setImageResource(R.drawable.btn_chat_active);
			imgChat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent chat = new Intent(context, ChatActivity.class);
					Bundle bundle = new Bundle();
					// The string uid is parsed on tap; a non-numeric value throws
					// NumberFormatException at that moment.
					bundle.putInt("uid", Integer.parseInt(idSponsor));
					bundle.putString("user_name", nameSponsor);
					chat.putExtras(bundle);
					context.startActivity(chat);
				}
			});
		}

	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// Matches on the simple class name, so only a host whose exact class is
		// OtherProfileActivity or MyProfileActivity gets setSponsor(true). This runs before the
		// array is read, so the flag is set even when "sponsors" is missing or empty.
		if(context.getClass().getSimpleName().equals("OtherProfileActivity")){
			((OtherProfileActivity)context).setSponsor(true);
		}else if(context.getClass().getSimpleName().equals("MyProfileActivity")){
			((MyProfileActivity)context).setSponsor(true);
		}
		// Clears rows from an earlier run so a repeat call replaces the list instead of adding to
		// it.
		if (contentRaceSponsor.getChildCount() > 0) {
			contentRaceSponsor.removeAllViews();
		}

		// Throws JSONException if "sponsors" is absent, after the old rows have already been
		// removed.
		JSONArray sponsors = json.getJSONArray("sponsors");
		final int length = sponsors.length();
		for (int i = 0; i < length; i++) {

			JSONObject sponsor = sponsors.getJSONObject(i);
			final String nameSponsor = sponsor.getString("screen_name");
			String numberFlower = sponsor.getString("num_flower");
			final String idSponsor = sponsor.getString("uid");
			String avatar = sponsor.getString("avatar");
			// Each getString and getBoolean throws on a missing key, which ends the loop with the
			// earlier rows already added.
			boolean isActiveProfile = sponsor.getBoolean("isActiveProfile");
			// The row is inflated without a parent, so addView later applies the LinearLayout's
			// default layout params.
			View v = inflater.inflate(R.layout.item_list_sponsor, null, false);

			
			// The choice between the two setContentSponsor overloads depends only on whether the
			// key exists, not on isActiveProfile.
			if(sponsor.has("is_chat")){
				boolean is_chat = sponsor.getBoolean("is_chat");
				setContentSponsor(v, idSponsor, nameSponsor, numberFlower,avatar, is_chat);
			}else{
				setContentSponsor(v, idSponsor, nameSponsor, numberFlower,avatar);
			}

			// Only active profiles open OtherProfileActivity when tapped, passing the parsed uid
			// and the display name.
			if (isActiveProfile) {
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent modelProfile = new Intent(context,
								OtherProfileActivity.class);
						modelProfile.putExtra("uid", Integer.parseInt(idSponsor));
						modelProfile.putExtra("name", nameSponsor);

						context.startActivity(modelProfile);
					}
				});
			}

			contentRaceSponsor.addView(v);
		}
	}

}
