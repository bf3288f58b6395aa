/*
 * Builds a three-slot banner carousel from the user's current slider photos and a paged grid of
 * their photos to pick from. getSlider fills photos on every resume, and the grid grows through
 * loadMorePicture and updateList as scrolling reaches its end. addBanner writes a picked photo
 * into the selected slot of photos and of the carousel's views. The Done handler then reads photos
 * to build the result. update_loading and endListImage stop overlapping or endless page requests.
 */
package com.welvavik.bloomer;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.Class.Photo;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.CarourselAdapter;
import com.welvavik.bloomer.adapter.ThumbFacesChooseBannerAdapter;
import com.welvavik.bloomer.request.GetUserSliderRequest;
import com.welvavik.bloomer.request.ListImageChooseBannerRequest;
import com.welvavik.carousel.library.Carousel;
import com.welvavik.carousel.library.CarouselAdapter;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user fill up to three banner slots in a carousel from a paged grid of their photos.
 * Once the slots have loaded, Done returns the filled slot ids as a JSON array in the "result"
 * extra with RESULT_OK. Back returns RESULT_CANCELED.
 */
public class ChooseBannerActivity extends DefaultAuthActivity {

	private GridView gridView;
	private ArrayList<Face> arrayFace;
	private ThumbFacesChooseBannerAdapter thumbFaceAdapter;
	private Carousel carousel;

	DisplayMetrics metrics;
	SharedPreferences sharedpreferences;

	/**
	 * True from the moment a page request starts until updateList handles its response; while it
	 * is set, onScroll starts no further page.
	 */
	private Boolean update_loading = false;
	/**
	 * Set once a page returns no photos, and never reset in this class, so no later scroll asks
	 * for more.
	 */
	private boolean endListImage = false;

	LoadingDialog loading;

	private List<Photo> photos;
	private CarouselAdapter adapter;

	private List<String> ids = new ArrayList<String>();

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_banner);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_choose_banner);
		View actionBarView = getSupportActionBar().getCustomView();
		findViewActionBar(actionBarView);
		metrics = new DisplayMetrics();
		ChooseBannerActivity.this.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// RGB_565 stores 2 bytes per pixel, and images are cached on disk and in memory. addBanner
		// reuses these same options.
		defaultOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
				.cacheInMemory(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build();
		imageLoader.init(config);
		loading = new LoadingDialog(this);

		gridView = (GridView) findViewById(R.id.gridView);
		carousel = (Carousel) findViewById(R.id.carousel);

		arrayFace = new ArrayList<Face>();
		thumbFaceAdapter = new ThumbFacesChooseBannerAdapter(this,
				R.layout.item_choose_banner, arrayFace);
		gridView.setAdapter(thumbFaceAdapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The load fires when the last visible row is the last item. For example, first 6,
				// visible 12 and total 18 gives 18 == 18. On an empty grid all three are 0, so the
				// condition also holds there.
				int lastItem = firstVisibleItem + visibleItemCount;
				if (!update_loading && lastItem == totalItemCount
						&& !endListImage) {
					loadMorePicture();
				}
			}

		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so photos and the carousel adapter are rebuilt from the server
		// each time, replacing any slot filled by addBanner but not yet returned.
		getSlider();
		super.onResume();
	}

	private void getSlider() {
		GetUserSliderRequest getUserSliderRequest = new GetUserSliderRequest(
				this, sharedpreferences.getString("uid", "0")) {
			@Override
			protected void doMainFunction() {
				getSlider();
				super.doMainFunction();
			}

			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				// Only the first three entries become slots. org.json returns a JSON null as the
				// text "null", which is why that string counts as an empty slot here; such a slot
				// still keeps its id and pcover.
				JSONArray pts = json.getJSONArray("photos");
				int length = pts.length();

				photos = new ArrayList<Photo>();

				for (int i = 0; i < length; i++) {
					if (i < 3) {
						JSONObject pt = pts.getJSONObject(i);
						String photo_id = pt.getString("photo_id");

						String photo_name;
						if (photo_id != null && !photo_id.equals("null")) {
							photo_name = "Photo " + String.valueOf(i + 1);
						} else {
							photo_name = "Choose image to add";
						}

						photos.add(new Photo(photo_name, photo_id, pt
								.getString("pcover")));
					}
				}

				// Pads to exactly three slots. For example, a length of 1 adds empty slots at
				// indices 1 and 2; a length of 3 or more adds nothing.
				if (length < 3) {
					for (int i = length; i < 3; i++) {
						photos.add(new Photo("Choose image to add", null, null));
					}
				}

				adapter = new CarourselAdapter(ChooseBannerActivity.this,
						photos);
				carousel.setAdapter(adapter);
				// Selects index 1, the middle one of the three slots.
				carousel.setSelection(1);
				super.doSuccessFunction(json);
			}

		};
		getUserSliderRequest.execute();
	}

	private void findViewActionBar(View actionBarView) {
		ImageButton btnBack = (ImageButton) actionBarView
				.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, returnIntent);
				finish();
				overridePendingTransition(R.anim.trans_right_in,
						R.anim.trans_right_out);
			}
		});
		TextView txtDone = (TextView) actionBarView.findViewById(R.id.txtDone);
		txtDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the slots have come from the server nothing was chosen, so Done closes
				// as Back does and the banners stay as they are.
				if (photos == null) {
					btnBack.performClick();
					return;
				}
				// Empty slots are skipped, keeping slot order. For example, ids "12", null, "7"
				// give the JSON text ["12","7"].
				for (int i = 0; i < photos.size(); i++) {
					String photo_id = photos.get(i).image_id;
					if (photo_id != null && !photo_id.equals("null"))
						ids.add(photo_id);
				}

				Intent returnIntent = new Intent();
				returnIntent.putExtra("result", new Gson().toJson(ids)
						.toString());
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
				overridePendingTransition(R.anim.trans_right_in,
						R.anim.trans_right_out);
			}
		});

	}

	protected void loadMorePicture() {
		loading.showLoadingDialog();

		update_loading = true;
		String photo_id = "";
		// The id of the last loaded photo is sent along with the current item count and
		// getMaxONScreen; it is the empty string before any page has loaded.
		if (!arrayFace.isEmpty())
			photo_id = arrayFace.get(arrayFace.size() - 1).getPhotoId();
		final ListImageChooseBannerRequest listImageChooseBannerRequest = new ListImageChooseBannerRequest(
				this, Integer.parseInt(sharedpreferences.getString("uid", "0")),
				thumbFaceAdapter.getCount(), getMaxONScreen(), photo_id,
				arrayFace, thumbFaceAdapter) {
			@Override
			protected void doMainFunction() {
				loadMorePicture();
				super.doMainFunction();
			}

			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				JSONArray faces = json.getJSONArray("photos");
				updateList(faces);
				super.doSuccessFunction(json);
			};
		};
		listImageChooseBannerRequest.execute();
	}

	/**
	 * Clears update_loading and closes the dialog before parsing. Each entry is appended as a Face
	 * with photo_id and photo, and an empty array marks the end of the list instead.
	 */
	public void updateList(JSONArray faces) throws JSONException {
		loading.dismissLoadingDialog();

		update_loading = false;
		if (faces.length() != 0) {
			for (int i = 0; i < faces.length(); i++) {
				JSONObject face = faces.getJSONObject(i);
				Face f = new Face();
				f.setPhotoId(face.getString("photo_id"));
				f.setPhoto(face.getString("photo"));
				arrayFace.add(f);
			}

			thumbFaceAdapter.notifyDataSetChanged();

		} else {
			endListImage = true;
		}
	}

	private int getMaxONScreen() {
		// Uses integer division throughout. For example, a 1080x1920 screen gives 1080/3 = 360,
		// 1920/360 = 5, then 5*3+3 = 18, and 18*3 = 54 returned.
		int result = metrics.heightPixels / (metrics.widthPixels / 3) * 3 + 3;
		return result * 3;
	}

	/**
	 * Writes the photo into the carousel's selected slot. It updates both the visible child view
	 * and the backing Photo, so Done returns the new id. A photo already in a slot only selects
	 * that slot, and before the slots have loaded a photo fills none. Always returns true.
	 */
	public boolean addBanner(String banner_id, String banner) {
		if (photos == null || checkDuplicate(banner_id)) {
			return true;
		}

		// The selected position indexes both the carousel's child views and the photos list.
		int selectedItem = carousel.getSelectedItemPosition();
		carousel.getChildAt(selectedItem);

		// Set name
		TextView name = (TextView) carousel.getChildAt(selectedItem)
				.findViewById(R.id.name);
		name.setText("Photo " + String.valueOf((selectedItem + 1)));

		// Set image
		ImageView image = (ImageView) carousel.getChildAt(selectedItem)
				.findViewById(R.id.image);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageLoader.displayImage(banner, image, defaultOptions);

		photos.get(selectedItem).image_id = banner_id;
		photos.get(selectedItem).image = banner;
		photos.get(selectedItem).name = "Photo "
				+ String.valueOf((selectedItem + 1));

		return true;
	}

	/**
	 * Null slot ids are skipped. On the first matching slot, that slot is selected and true is
	 * returned.
	 */
	private boolean checkDuplicate(String banner_id) {
		for (int i = 0; i < photos.size(); i++) {
			if (photos.get(i).image_id != null
					&& photos.get(i).image_id.equals(banner_id)) {
				carousel.setSelection(i);
				return true;
			}
		}
		return false;
	}
}
