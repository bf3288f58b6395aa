/*
 * Loads a user's cover photos with a GET request and fills a shared image list that feeds a pager
 * and its optional page indicator. On success the list is cleared, and a null placeholder goes
 * first when any of name, flower or avatar was given. One ImageSlider per photo follows, and a new
 * ImageSlideAdapter with those profile values and the colour is set on the pager. The constructor
 * also sets up the image loader and its caching options. The empty doCompleteFunction hook runs
 * last.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.adapter.ImageSlideAdapter;
import com.welvavik.bloomer.utils.CirclePageIndicator;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderTopOneRequest extends AsyncTaskBase {
	private ViewPager mViewPager;
	private CirclePageIndicator mIndicator;
	private List<ImageSlider> products;
	private String url = Config.PRE_SERVER + "picture/covers.load";
	private CircleImageView avatarNumberOne;
	private String id;
	private String name;
	private String flower;
	private String avatar;
	private int color;
	LoadingDialog loading;
	DisplayImageOptions imgOptions;
	ImageLoader imageLoader = ImageLoader.getInstance();

	public SliderTopOneRequest(ViewPager mViewPager, CirclePageIndicator mIndicator,
			Context context, List<ImageSlider> products,
			CircleImageView avatarNumberOne, String id, String name,
			String flower, String avatar, int color) {
		this.mViewPager = mViewPager;
		this.mIndicator = mIndicator;
		this.context = context;
		this.products = products;
		this.avatarNumberOne = avatarNumberOne;
		this.id = id;
		this.name = name;
		this.flower = flower;
		this.avatar = avatar;
		this.color = color;

		// Caches both in memory and on disk and decodes with RGB_565, which takes two bytes per
		// pixel instead of four for ARGB_8888.
		imgOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// ImageLoader.getInstance returns a process-wide singleton, so this init configures it for
		// every user of the loader. The configuration is built from the application context rather
		// than the context passed in.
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
	protected JSONObject doInBackground(String... arg0) {
		JsonParser jParser = new JsonParser(context);
		// getting JSON string from URL
		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token
					+ "&device_token=" + device_token + "&user_id=" + id);
		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		products.clear();
		// The null entry takes index 0 ahead of the photos, e.g. a name and two photos give null,
		// photo, photo, shifting every photo position by one.
		if(name != null || flower != null || avatar != null){
			products.add(null);
		}
		JSONArray array = json.getJSONArray("photos");
		for (int i = 0; i < array.length(); i++) {
			JSONObject img = array.getJSONObject(i);
			ImageSlider is = new ImageSlider();
			// Each photo needs plarge, pcover and photo_id. A missing key throws JSONException
			// before the pager gets its new adapter.
			is.setImageUrl(img.getString("plarge"));	
			is.setImageCropUrl(img.getString("pcover"));
			is.setPhotoId(img.getString("photo_id"));
			products.add(is);
		}	
		// A fresh adapter is set on each success instead of notifying an existing one.
		mViewPager.setAdapter(new ImageSlideAdapter(context,products, 
				avatarNumberOne, name, flower, avatar,color));
		
		// The indicator may be null, and the pager then works without it.
		if (mIndicator != null) {
			mIndicator.setViewPager(mViewPager);
		}
		
		// Runs only after the adapter and the indicator are in place.
		doCompleteFunction();

	}
	
	// Hook for subclasses, called after the slider has been filled
	protected void doCompleteFunction(){
		
	}

}
