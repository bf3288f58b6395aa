/*
 * Loads the current user's favourite users from the race favourites endpoint and renders one row
 * per entry into a caller-supplied LinearLayout. On success the rows are rebuilt from scratch,
 * each with avatar, name, flower count and optional rank. Each row's unfavourite icon asks for
 * confirmation before sending a removal request carrying the uid and tokens read from default
 * shared preferences. When the context is MyProfileActivity, its setFavorite(true) is also called.
 */
package com.welvavik.bloomer.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.MyProfileActivity;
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

public class FavoriteProfileRequest extends AsyncTaskBase{
	private String url = Config.PRE_SERVER + "api/race.favorites.one";
	LinearLayout contentRaceFavorite;
	LayoutInflater inflater;
	DisplayImageOptions imgOptions;
	/**
	 * Shared singleton from Universal Image Loader; the constructor initialises it before any row
	 * displays an image.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	LoadingDialog loading;
	SharedPreferences sharedpreferences;
	
	public FavoriteProfileRequest(Context context, LinearLayout contentRaceFavorite) {
		this.context = context;
		this.contentRaceFavorite = contentRaceFavorite;
		inflater = LayoutInflater.from(context);
		// Caches avatars in memory and on disk and decodes them as RGB_565, which uses two bytes
		// per pixel instead of four and drops alpha.
		imgOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
			.build();
		imageLoader.init(config);
		loading = new LoadingDialog(context);
		// Read later by removeFavoriteUser for the tokens it puts in the removal body.
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token +"&device_token=" + device_token);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}
	
	private void setContentFavorite(final View v, final String idFace, String avatar_url, String nameFace, String numberFace, String rank, final int position) {
		CircleImageView avatar = (CircleImageView) v.findViewById(R.id.imgAvatar);
		// Wraps the avatar view so the loader can bind the image to it; displayImage returns at
		// once and sets the bitmap when loading ends.
		ImageAware imageAware = new ImageViewAware(avatar, false);
		imageLoader.displayImage(avatar_url, imageAware, imgOptions);
		TextView txtName = (TextView) v.findViewById(R.id.txtName);
		txtName.setText(nameFace);
		TextView txtContent = (TextView) v.findViewById(R.id.txtContent);
		txtContent.setText(numberFace);
		// With no rank the rank view keeps whatever text the item layout gives it.
		if(rank != null){
			TextView txtRank = (TextView) v.findViewById(R.id.txtRank);
			txtRank.setText(rank);
		}
		ImageView imgUnfavorite = (ImageView) v.findViewById(R.id.imgUnfavorite);
		imgUnfavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(context)
	            .setMessage("Are you sure you want to unfavourite this user?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// idFace must be a decimal integer string; anything else makes parseInt
	                	// throw NumberFormatException inside the click handler.
	                	removeFavoriteUser(Integer.parseInt(idFace), v);
	                }
	            })
	            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            })
	            .show();
			}
		});
	}
	
	/**
	 * Sends the unfavourite request for uid and removes that row only after the server reports
	 * success.
	 */
	private void removeFavoriteUser(final int uid, final View row) {
		JSONObject jsonobj = new JSONObject();
		// An empty string is the fallback when a token has never been stored.
		String access_token = sharedpreferences.getString("access_token", "");
		String device_token = sharedpreferences.getString("device_token", "");
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			// uid goes into the body as a JSON number, not a string.
			jsonobj.put("uid", uid);
			RemoveFavoriteRequest removeFavoriteRequest = new RemoveFavoriteRequest(context, jsonobj) {
				
				@Override
				protected void doMainFunction() {
					removeFavoriteUser(uid, row);
					super.doMainFunction();
				}
				
				@Override
				protected void doSuccessFunction(JSONObject json) throws JSONException {
					contentRaceFavorite.removeView(row);
				}
			};
			removeFavoriteRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		if (context.getClass().getSimpleName().equals("MyProfileActivity")) {
			((MyProfileActivity)context).setFavorite(true);
		}
		// Existing rows are dropped first, so running the task again replaces the list instead of
		// appending duplicates.
		if (contentRaceFavorite.getChildCount() > 0)
			contentRaceFavorite.removeAllViews();
		JSONArray faces = json.getJSONArray("races");
		for (int i = 0, length = faces.length(); i < length; i++) {
			JSONObject face = faces.getJSONObject(i);
			String avatar = face.getString("avatar");
			String nameFace = face.getString("name");
			String numberFace = face.getString("num_flower");
			final String idFace = face.getString("uid");
			String rank = null;
			if (face.has("rank")) {
				// rank must be a JSON object when present, otherwise getJSONObject throws and the
				// remaining entries are not built. Example: rank {"rank":"3"} with race "Spring"
				// gives "# 3 @ Spring".
				if (face.getJSONObject("rank").has("rank"))
					rank = "# " + face.getJSONObject("rank").getString("rank") + " @ " + face.getString("race");
			}
			final int position = i;
			// Inflating with a null parent ignores the item root's layout_ attributes; the row
			// gets the container's default layout params when added.
			View v = inflater.inflate(R.layout.item_list_favorite, null,
					false);
			setContentFavorite(v, idFace, avatar, nameFace, numberFace, rank, position);
			contentRaceFavorite.addView(v);
		}
	}
	
	
}
