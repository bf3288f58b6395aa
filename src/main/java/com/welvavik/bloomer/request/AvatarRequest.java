/*
 * Fetches the signed-in user's profile from account/profile.me behind a loading dialog. On success
 * it loads the user's photo as a rounded image into the avatar view and, if a background layout
 * was given, into that layout too. Errors and token expiry are handled by AsyncTaskBase.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvavik.bloomer.Class.BgImageAware;
import com.welvavik.bloomer.Class.LoadingDialog;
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

public class AvatarRequest extends AsyncTaskBase {
	private ImageView profileAvatar;
	private LinearLayout avatarBackground;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	LoadingDialog loading;

	private String url = Config.PRE_SERVER + "account/profile.me";

	public AvatarRequest(Context context, ImageView profileAvatar,
			LinearLayout avatarBackground) {
		this.context = context;
		this.profileAvatar = profileAvatar;
		this.avatarBackground = avatarBackground;

		// A corner radius of 150 px rounds the avatar, RGB_565 uses 2 bytes per pixel instead of
		// 4, and images are cached both in memory and on disk.
		defaultOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(150))
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
				.cacheInMemory(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext()).build();
		// Configures the process-wide ImageLoader singleton each time a request object is built.
		imageLoader.init(config);

		loading = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JsonParser jParser = new JsonParser(context);
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token="
				+ access_token + "&device_token=" + device_token);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// The dialog is dismissed before the base dispatch, so it closes on every outcome,
		// including a null reply.
		loading.dismissLoadingDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void doSuccessFunction(JSONObject result) throws JSONException {
		JSONObject user = result.getJSONObject("user");
		// false means the loader does not measure the view's actual size when choosing the decode
		// size.
		ImageAware imageAwareAvatar = new ImageViewAware(profileAvatar, false);
		// The URL is built from photo_id; for example, photo_id "42" gives PRE_SERVER +
		// "picture/hprofile-xp-11/42-o.jpg".
		imageLoader.displayImage(Config.PRE_SERVER
				+ "picture/hprofile-xp-11/" + user.getString("photo_id")
				+ "-o.jpg", imageAwareAvatar, defaultOptions);
		if (avatarBackground != null) {
			// The background load passes no options, so the loader defaults apply and the image is
			// not rounded.
			ImageAware imageAwareBg = new BgImageAware(avatarBackground);
			imageLoader.displayImage(Config.PRE_SERVER
					+ "picture/hprofile-xp-11/" + user.getString("photo_id")
					+ "-o.jpg", imageAwareBg);
		}
	}

}
