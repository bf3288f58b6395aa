/*
 * Shows the image named in the JSON passed as the "infor" extra, scaled to fit the screen width,
 * with a DragRectView laid over it. When a drag finishes, the rectangle's top is kept in y. Crop
 * sends that offset together with the displayed width and the photo id through
 * CropImageSliderRequest. On success it evicts "imageCropUrl" from the image loader's memory and
 * disk caches, then closes the screen.
 */
package com.welvavik.bloomer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.custom.DragRectView;
import com.welvavik.bloomer.request.CropImageSliderRequest;
import com.welvavik.bloomer.utils.Config;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CropImageSliderActivity extends DefaultAuthActivity implements
		View.OnClickListener {

	SharedPreferences sharedpreferences;

	Bundle b;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	DisplayMetrics metrics;

	private ImageView image;
	private Button btnCrop, btnCancel;

	JSONObject jsonObject;

	/**
	 * Top edge of the dragged rectangle in view pixels; it stays 0 if the user never drags.
	 */
	private int y = 0;
	/**
	 * Size of the image as displayed after fitting. newWidth is sent as wscreen.
	 */
	int newWidth = 0, newHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image_slider);
		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		b = getIntent().getExtras();
		image = (ImageView) findViewById(R.id.image);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build();
		imageLoader.init(config);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		final DragRectView dragRect = (DragRectView) findViewById(R.id.dragRect);
		btnCrop = (Button) findViewById(R.id.btnCrop);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		try {
			// The extra must be a JSON object holding imageUrl, photo_id and imageCropUrl. If it
			// fails to parse, the exception skips the button wiring below, so Crop and Cancel do
			// nothing.
			jsonObject = new JSONObject(b.getString("infor"));
			imageLoader.displayImage(jsonObject.getString("imageUrl"), image,
					defaultOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							final int width = loadedImage.getWidth();
							final int height = loadedImage.getHeight();

							if (width * Config.RATIO_SLIDER > height) {
								Toast.makeText(
										CropImageSliderActivity.this,
										"Can not crop this image, width of image must be larger than 2 time height of image!",
										Toast.LENGTH_LONG).show();
								finish();
							}

							newWidth = width;
							newHeight = height;

							// Height is capped to the screen width first, then width, multiplying
							// before dividing. For example, on a 1080-wide screen a 3000x1500
							// image becomes 2160x1080 and then 1080x540.
							if (height > metrics.widthPixels) {
								newHeight = metrics.widthPixels;
								newWidth = newHeight * width / height;
							}
							if (newWidth > metrics.widthPixels) {
								newHeight = newHeight * metrics.widthPixels
										/ newWidth;
								newWidth = metrics.widthPixels;
							}

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth,
									newHeight);
							// Centres the image horizontally, and the same left offset goes to
							// dragRect so the rectangle's area lines up with the image.
							params.leftMargin = (metrics.widthPixels - newWidth) / 2;
							image.setLayoutParams(params);

							dragRect.setLeftWidthHeight(
									(metrics.widthPixels - newWidth) / 2,
									newWidth, newHeight);

							dragRect.setOnUpCallback(new DragRectView.OnUpCallback() {
								@Override
								public void onRectFinished(Rect rect) {
									Log.e("width", String.valueOf(width));
									Log.e("height", String.valueOf(height));
									Log.e("newWidth", String.valueOf(newWidth));
									Log.e("newHeight",
											String.valueOf(newHeight));
									// Only the top edge is kept; the request always sends x as 0.
									y = rect.top;
								}
							});
							super.onLoadingComplete(imageUri, view, loadedImage);
						}
					});

			btnCrop.setOnClickListener(this);
			btnCancel.setOnClickListener(this);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCrop:
			cropImage();
			break;
		case R.id.btnCancel:
			finish();
			break;
		default:
			break;
		}

	}

	private void cropImage() {

		JSONObject jsonobj;
		try {
			String access_token = sharedpreferences.getString("access_token", "");
			String device_token = sharedpreferences.getString("device_token", "");
			jsonobj = new JSONObject();
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("photo_id", jsonObject.getString("photo_id"));
			jsonobj.put("x", 0);
			jsonobj.put("y", y);
			// wscreen is the displayed width, in the same pixel units as y.
			jsonobj.put("wscreen", newWidth);

			CropImageSliderRequest cropImageSliderRequest = new CropImageSliderRequest(
					CropImageSliderActivity.this, jsonobj) {
				@Override
				protected void doMainFunction() {
					// Calls cropImage again, rebuilding the body from the current tokens and y and
					// sending a new request.
					cropImage();
					super.doMainFunction();
				}

				@Override
				protected void onPostExecute(JSONObject jsObject) {
					super.onPostExecute(jsObject);
				}

				@Override
				protected void doSuccessFunction(JSONObject jsObject)
						throws JSONException {

					// Removing the crop URL from both caches means the next display of that URL
					// cannot be served from a cached bitmap.
					MemoryCacheUtils.removeFromCache(jsonObject.getString("imageCropUrl"),
							ImageLoader.getInstance().getMemoryCache());
					DiskCacheUtils.removeFromCache(jsonObject.getString("imageCropUrl"),
							ImageLoader.getInstance().getDiskCache());
					Toast.makeText(CropImageSliderActivity.this,
							"Crop image successfully!", Toast.LENGTH_SHORT)
							.show();
					finish();
				}

			};
			cropImageSliderRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
