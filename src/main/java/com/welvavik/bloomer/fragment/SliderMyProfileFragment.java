/*
 * Fragment for the current user's own profile header: a width-scaled image pager with a page
 * indicator, an editable status line, four tab icons and a banner chooser. onCreate caches the
 * host MyProfileActivity, screen metrics and stored tokens; onCreateView binds and sizes the
 * views, then loadInforSlider fetches the profile, which in turn starts loadGalerySlider to fill
 * the pager and the shared images list. Tab clicks show one content panel owned by the activity,
 * mirror the pressed icon in the top menu and ask the activity to fetch that panel's data once.
 * Status edits toggle the EditText between read-only and editable and post the result through
 * UpdateAboutMeRequest.
 */
package com.welvavik.bloomer.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.ChooseBannerActivity;
import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.Class.ProfileReceiveFlowerCenterListener;
import com.welvavik.bloomer.CropImageSliderActivity;
import com.welvavik.bloomer.ListChatActivity;
import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.request.InforSliderRequest;
import com.welvavik.bloomer.request.SliderTopOneRequest;
import com.welvavik.bloomer.request.UpdateAboutMeRequest;
import com.welvavik.bloomer.utils.CirclePageIndicator;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views passed to the constructor belong to the host activity, so this fragment switches the
 * activity's panels and icons rather than its own.
 */
public class SliderMyProfileFragment extends Fragment implements View.OnClickListener {
	private ViewPager mViewPager;

	private static final long ANIM_VIEWPAGER_DELAY = 5000;
	private static final long ANIM_VIEWPAGER_DELAY_USER_VIEW = 10000;

	int avatar_width;

	ImageLoader imageLoader = ImageLoader.getInstance();

	// UI element
	private RelativeLayout layoutAvatar;
	private ImageButton btnPre, btnNext;

	@SuppressWarnings("unused")
	private TableLayout actionTopLayout;
	private ImageView imgSponsor, imgFavorite, imgGallery, imgAchievement;
	private LinearLayout layoutStatus;
	private EditText txtStatus;
	private LinearLayout layoutEditStatus;
	private TextView txtLayoutEditStatus;

	private FrameLayout backgroundTranparent;

	private ImageButton btnCrop;

	// top menu
	@SuppressWarnings("unused")
	private ImageView imgGalleryTop;
	@SuppressWarnings("unused")
	private ImageView imgFavoriteTop;
	@SuppressWarnings("unused")
	private ImageView imgSponsorTop;
	@SuppressWarnings("unused")
	private ImageView imgAchievementTop;

	private LinearLayout contentRaceSponsor;
	private LinearLayout contentRaceFavorite;
	private LinearLayout contentListImage;
	private LinearLayout contentRaceArchieve;

	private LinearLayout tabAction;

	SharedPreferences sharedpreferences;
	private String access_token;
	private String device_token;

	private CirclePageIndicator mIndicator;

	private LinearLayout layoutChooseBanner;

	int uid;

	public static final String ARG_ITEM_ID = "slider_my_profile_fragment";

	private Context context;

	AlertDialog alertDialog;

	String message;

	private ImageButton imgChat;

	private FrameLayout frameSelectFlower;
	private ScrollView scrollView;
	private TextView txtGiveFlowerIndex;
	private TextView txtGiveFlowerReceiver;
	private TextView txtGiveFlowerPost;

	FragmentActivity activity;
	MyProfileActivity myProfileActivity;

	/**
	 * True while the status EditText is editable; each click on layoutEditStatus flips between the
	 * two modes.
	 */
	private boolean editing = false;

	DisplayMetrics metrics;

	InputMethodManager imm;

	/**
	 * Filled through the slider request and indexed by the pager's current position when cropping,
	 * so its order must match the pager pages.
	 */
	List<ImageSlider> images;

	/**
	 * Keeps references to the host's panels, top-menu icons, flower-giving views and overlay, plus
	 * the profile uid and username used by the requests.
	 */
	public SliderMyProfileFragment(
			LinearLayout contentRaceSponsor,
			LinearLayout contentRaceFavorite,
			LinearLayout contentListImage,
			LinearLayout contentRaceArchieve,
			LinearLayout tabAction,
			ImageView imgGalleryTop, ImageView imgFavoriteTop,
			ImageView imgSponsorTop, ImageView imgAchievementTop,
			FrameLayout frameSelectFlower, ScrollView scroll,
			TextView txtGiveFlowerIndex, TextView txtGiveFlowerReceiver,
			TextView txtGiveFlowerPost, FrameLayout backgroundTranparent,
			int uid, String username) {
		this.contentRaceSponsor = contentRaceSponsor;
		this.contentRaceFavorite = contentRaceFavorite;
		this.contentListImage = contentListImage;
		this.contentRaceArchieve = contentRaceArchieve;

		this.imgGalleryTop = imgGalleryTop;
		this.imgFavoriteTop = imgFavoriteTop;
		this.imgSponsorTop = imgSponsorTop;
		this.imgAchievementTop = imgAchievementTop;

		this.tabAction = tabAction;

		this.frameSelectFlower = frameSelectFlower;
		this.scrollView = scroll;
		this.txtGiveFlowerIndex = txtGiveFlowerIndex;
		this.txtGiveFlowerReceiver = txtGiveFlowerReceiver;
		this.txtGiveFlowerPost = txtGiveFlowerPost;

		this.backgroundTranparent = backgroundTranparent;
		this.uid = uid;
		this.username = username;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public SliderMyProfileFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// The host must be a MyProfileActivity; the cast throws otherwise, and the tab and content
		// callbacks all go through this reference.
		myProfileActivity = (MyProfileActivity) activity;
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// Read once here; changeStatus reads both tokens again before each update.
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");

		images = new ArrayList<ImageSlider>();

		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public Boolean smallSlider = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// findViewById must run before the indicator listener is set and before loading starts,
		// because the request callbacks write into txtStatus and the pager.
		View view = inflater.inflate(R.layout.fragment_my_profile_slider, container, false);
		this.findViewById(view);
		
		mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The first page cannot be cropped, so the crop button is hidden there and shown
				// on every other page.
				if (position == 0)
					btnCrop.setVisibility(View.GONE);
				else
					btnCrop.setVisibility(View.VISIBLE);
			}
		});
		loadInforSlider();
		return view;
	}

	private void findViewById(View view) {
		mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		// Pager height is three fifths of the screen width: a 1080 px wide screen gives 1080 * 3 /
		// 5 = 648 px.
		mViewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.widthPixels * 3 / 5));
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		btnPre = (ImageButton) view.findViewById(R.id.btnPre);
		btnNext = (ImageButton) view.findViewById(R.id.btnNext);
		
		RelativeLayout.MarginLayoutParams paramsPre = (RelativeLayout.MarginLayoutParams) btnPre.getLayoutParams();
		// Each arrow sits 200 px in from the screen centre: at 1080 px wide the margin is 540 -
		// 200 = 340 px.
		paramsPre.leftMargin = metrics.widthPixels / 2 - 200;
		RelativeLayout.MarginLayoutParams paramsNext = (RelativeLayout.MarginLayoutParams) btnNext.getLayoutParams();
		paramsNext.rightMargin = metrics.widthPixels / 2 - 200;
		btnPre.setLayoutParams(paramsPre);
		btnNext.setLayoutParams(paramsNext);
		
		avatar_width = metrics.widthPixels / 4;
		actionTopLayout = (TableLayout) view.findViewById(R.id.actionTopLayout);

		layoutStatus = (LinearLayout) view.findViewById(R.id.layoutStatus);
		// Status area height is half the screen width minus one tab icon height: 1080 px wide
		// gives avatar_width 270, so 540 minus, say, a 100 px icon leaves 440 px.
		int layoutStatusHeight = avatar_width * 2 - action_height();
		android.widget.RelativeLayout.LayoutParams layoutStatusParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, layoutStatusHeight);
		// Top margin equals the pager height, so the status block starts right below the slider.
		layoutStatusParams.topMargin = metrics.widthPixels * 3 / 5;
		layoutStatus.setLayoutParams(layoutStatusParams);

		// ----------------------preview my user -----------------------//
		imgSponsor = (ImageView) view.findViewById(R.id.imgSponsor);
		imgSponsor.setOnClickListener(this);
		imgFavorite = (ImageView) view.findViewById(R.id.imgFavorite);
		imgFavorite.setOnClickListener(this);
		imgGallery = (ImageView) view.findViewById(R.id.imgGallery);
		imgGallery.setOnClickListener(this);
		imgAchievement = (ImageView) view.findViewById(R.id.imgAchievement);
		imgAchievement.setOnClickListener(this);

		btnCrop = (ImageButton) view.findViewById(R.id.btnCrop);
		btnCrop.setOnClickListener(this);

		layoutAvatar = (RelativeLayout) view.findViewById(R.id.layoutAvatar);
		// Same 3/5-of-width height as the pager, so the avatar layout overlays it exactly.
		layoutAvatar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, metrics.widthPixels * 3 / 5));
		
		txtStatus = (EditText) view.findViewById(R.id.txtStatus);
		// The status starts read-only with no background; the edit toggle in onClick turns both
		// back on.
		txtStatus.setFocusable(false);
		txtStatus.setBackgroundResource(0);
		imm.hideSoftInputFromWindow(txtStatus.getWindowToken(), 0);
		
		layoutEditStatus = (LinearLayout) view.findViewById(R.id.layoutEditStatus);
		layoutEditStatus.setOnClickListener(this);

		txtLayoutEditStatus = (TextView) view.findViewById(R.id.txtLayoutEditStatus);

		layoutChooseBanner = (LinearLayout) view.findViewById(R.id.layoutChooseBanner);

		layoutChooseBanner.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void loadInforSlider() {
		// Anonymous subclass hooks the request's callbacks; doMainFunction issues a fresh request
		// through this method before the base behaviour runs.
		InforSliderRequest inforSliderRequest = new InforSliderRequest(activity, uid) {

			@Override
			protected void doMainFunction() {
				SliderMyProfileFragment.this.loadInforSlider();
				super.doMainFunction();
			}

			@Override
			protected void doCompleteFunction(String name, String flower, String avatar, int color, String status, int gender, boolean is_fav, boolean is_sponsor) {
				// Gender goes to the activity, the status text to the EditText, and the remaining
				// fields seed the slider request.
				myProfileActivity.setGender(gender);
				txtStatus.setText(status);
				loadGalerySlider(name, flower, avatar, color);

				super.doCompleteFunction(name, flower, avatar, color, status, gender, is_fav, is_sponsor);
			}
		};
		inforSliderRequest.execute();
	}

	public void loadGalerySlider(final String name, final String flower, final String avatar, final int color) {
		// Receives the pager, indicator and the images list that onClick later reads by position;
		// the uid is sent as a string.
		final SliderTopOneRequest sliderTopOneRequest = new SliderTopOneRequest(mViewPager, mIndicator, activity, images, null,
				String.valueOf(uid), name, flower, avatar, color) {

			@Override
			protected void doMainFunction() {
				// Issues another slider request with the same name, flower, avatar and color
				// before the base behaviour.
				loadGalerySlider(name, flower, avatar, color);
				super.doMainFunction();
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				// The activity refreshes its content before the base class handles the JSON.
				myProfileActivity.updateContent();
				super.onPostExecute(json);
			}

			@Override
			protected void doCompleteFunction() {
				// Once the slider is complete the avatar area becomes a drop target for flower
				// giving, wired to the host's selection frame, scroll view and text views.
				layoutAvatar.setOnDragListener(new ProfileReceiveFlowerCenterListener(mViewPager, activity, frameSelectFlower,
						scrollView, txtGiveFlowerIndex, txtGiveFlowerReceiver, txtGiveFlowerPost, metrics, backgroundTranparent,
						uid));
				super.doCompleteFunction();
			}
		};
		sliderTopOneRequest.execute();
	}

	private Runnable animateViewPager;
	private Handler handler;
	boolean stopSliding = false;

	/**
	 * Builds the handler and the auto-slide step: from the last page (size - 1) it jumps to page 0
	 * without animation, otherwise it smooth-scrolls one page forward; nothing moves while
	 * stopSliding is true.
	 */
	public void runnable(final int size) {
		handler = new Handler();
		animateViewPager = new Runnable() {
			public void run() {
				if (!stopSliding) {
					if (mViewPager.getCurrentItem() == size - 1) {
						mViewPager.setCurrentItem(0);
					} else {
						mViewPager.setCurrentItem(
								mViewPager.getCurrentItem() + 1, true);
					}
				}
			}
		};
	}

	/**
	 * Not cancelable, so only the OK button closes it; with finish set, OK also closes the host
	 * activity.
	 */
	public void showAlertDialog(String message, final boolean finish) {
		alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (finish)
					activity.finish();
			}
		});
		alertDialog.show();
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCrop:
				// Looks up the image for the visible page; a photo id that is null or the text
				// "null" counts as not croppable.
				String photo_id = images.get(mViewPager.getCurrentItem()).getPhotoId();
				if (photo_id != null && !photo_id.equals("null")) {
					Intent cropIntent = new Intent(activity, CropImageSliderActivity.class);
					// The whole ImageSlider is serialised with Gson and passed under the "infor"
					// extra.
					cropIntent.putExtra("infor", new Gson().toJson(images.get(mViewPager.getCurrentItem())));
					activity.startActivity(cropIntent);
				} else
					Toast.makeText(activity.getBaseContext(), "Can not crop this image!", Toast.LENGTH_SHORT).show();
				break;
	
			case R.id.imgSponsor:
				buttonSponsorOnClick();
				break;
	
			case R.id.imgGallery:
				buttonGalleryClick();
				break;
	
			case R.id.imgFavorite:
				buttonFavoriteOnClick();
				break;
	
			case R.id.imgAchievement:
				buttonAchieveClick();
				break;
	
			case R.id.imgChat:
				Intent listChat = new Intent(activity, ListChatActivity.class);
				startActivity(listChat);
				break;
				
			case R.id.layoutEditStatus:
				// First click makes the field editable, moves the cursor to the end and asks for
				// the keyboard; the label becomes "Done".
				if(!editing) {
					txtStatus.setFocusable(true);
					txtStatus.setBackgroundResource(R.color.little_grey);
					txtStatus.setFocusableInTouchMode(true);
					txtStatus.forceLayout();
					txtStatus.setSelection(txtStatus.getText().length());
					imm.showSoftInput(txtStatus, InputMethodManager.SHOW_IMPLICIT);
					editing = true;
					txtLayoutEditStatus.setText("Done");
				} else {
					String status = txtStatus.getText().toString();
					// Over 200 characters keeps editing mode on and sends nothing, so the user can
					// shorten the text and press Done again; 200 exactly is accepted.
					if(status.length() > 200) {
						Toast.makeText(activity,"Status is too long (maximum is 200 characters)", Toast.LENGTH_SHORT).show();
					} else {
						txtStatus.clearFocus();
						txtStatus.setFocusable(false);
						txtStatus.setFocusableInTouchMode(false);
						txtStatus.setBackgroundResource(0);
						imm.hideSoftInputFromWindow(txtStatus.getWindowToken(), 0);
						// The update is sent only after the field is locked again and the keyboard
						// hidden.
						changeStatus();
						editing = false;
						txtLayoutEditStatus.setText("Edit Status");
					}
				}
				break;
			case R.id.layoutChooseBanner:
				Intent chooseBaner = new Intent(activity,ChooseBannerActivity.class);
				// Started from the activity, so the result returns to the activity's
				// onActivityResult with FLAG_ACTIVITY_CHOOSE_BANNER, not to this fragment.
				activity.startActivityForResult(chooseBaner,MyProfileActivity.FLAG_ACTIVITY_CHOOSE_BANNER);
				
				
				break;
		}
	}

	/**
	 * Repeats the 200-character limit so direct calls are checked too, then sends
	 * {"auth":{access_token, device_token},"account":{"about_me":status}}.
	 */
	private void changeStatus() {
		String status = txtStatus.getText().toString();
		if(status.length() > 200) {
			Toast.makeText(activity,"Status is too long (maximum is 200 characters)", Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonobj = new JSONObject();
			JSONObject jsonobjAuth = new JSONObject();
			JSONObject jsonobjAccount = new JSONObject();
			try {
				// Tokens are re-read from preferences on each call, so values stored after
				// onCreate are used.
				access_token = sharedpreferences.getString("access_token", "");
				device_token = sharedpreferences.getString("device_token", "");
				jsonobjAuth.put("access_token", access_token);
				jsonobjAuth.put("device_token", device_token);
				
				jsonobjAccount.put("about_me", status);
				jsonobj.put("auth", jsonobjAuth);
				jsonobj.put("account", jsonobjAccount);
				UpdateAboutMeRequest updateAboutMeRequest = new UpdateAboutMeRequest(activity,jsonobj) {
					@Override
					protected void doMainFunction() {
						// Runs changeStatus again, re-reading the current EditText text and
						// tokens, before the base behaviour.
						changeStatus();
						super.doMainFunction();
					}
				};
				updateAboutMeRequest.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gallery is the one tab that keeps tabAction visible and fetches nothing through the
	 * activity.
	 */
	public void buttonGalleryClick() {
		contentRaceFavorite.setVisibility(View.GONE);
		contentRaceSponsor.setVisibility(View.GONE);
		tabAction.setVisibility(View.VISIBLE);
		contentRaceArchieve.setVisibility(View.GONE);
		// The image list is shown on a later pass of the main looper, after the other panels are
		// already hidden.
		new Handler().post(new Runnable() {
			public void run() {
				contentListImage.setVisibility(View.VISIBLE);
			}
		});

		// Each tab method sets the pressed drawable on its own icon in both the fragment and the
		// top menu, and the normal drawable on the other three pairs.
		imgGallery.setImageResource(R.drawable.btn_gallery_pressed);
		imgGalleryTop.setImageResource(R.drawable.btn_gallery_pressed);
		imgFavorite.setImageResource(R.drawable.btn_favourite_normal);
		imgFavoriteTop.setImageResource(R.drawable.btn_favourite_normal);
		imgSponsor.setImageResource(R.drawable.button_sponsors_normal);
		imgSponsorTop.setImageResource(R.drawable.button_sponsors_normal);
		imgAchievement.setImageResource(R.drawable.button_achieve_normal);
		imgAchievementTop.setImageResource(R.drawable.button_achieve_normal);
	}

	public void buttonFavoriteOnClick() {
		// Data is fetched through the activity only the first time, as reported by its
		// isGetFavorite flag; later clicks only switch visibility.
		if (!myProfileActivity.isGetFavorite())
			myProfileActivity.getFavorite();
		contentRaceFavorite.setVisibility(View.VISIBLE);
		contentRaceSponsor.setVisibility(View.GONE);
		contentRaceArchieve.setVisibility(View.GONE);
		contentListImage.setVisibility(View.GONE);
		tabAction.setVisibility(View.GONE);

		imgGallery.setImageResource(R.drawable.btn_gallery_normal);
		imgGalleryTop.setImageResource(R.drawable.btn_gallery_normal);
		imgFavorite.setImageResource(R.drawable.btn_favourite_pressed);
		imgFavoriteTop.setImageResource(R.drawable.btn_favourite_pressed);
		imgSponsor.setImageResource(R.drawable.button_sponsors_normal);
		imgSponsorTop.setImageResource(R.drawable.button_sponsors_normal);
		imgAchievement.setImageResource(R.drawable.button_achieve_normal);
		imgAchievementTop.setImageResource(R.drawable.button_achieve_normal);
	}

	public void buttonSponsorOnClick() {
		// Same once-only fetch as favorites, keyed on the activity's isGetSponsor flag.
		if (!myProfileActivity.isGetSponsor())
			myProfileActivity.getSponsor();
		contentRaceFavorite.setVisibility(View.GONE);
		contentRaceSponsor.setVisibility(View.VISIBLE);
		contentListImage.setVisibility(View.GONE);
		contentRaceArchieve.setVisibility(View.GONE);
		tabAction.setVisibility(View.GONE);

		imgGallery.setImageResource(R.drawable.btn_gallery_normal);
		imgGalleryTop.setImageResource(R.drawable.btn_gallery_normal);
		imgFavorite.setImageResource(R.drawable.btn_favourite_normal);
		imgFavoriteTop.setImageResource(R.drawable.btn_favourite_normal);
		imgSponsor.setImageResource(R.drawable.button_sponsors_pressed);
		imgSponsorTop.setImageResource(R.drawable.button_sponsors_pressed);
		imgAchievement.setImageResource(R.drawable.button_achieve_normal);
		imgAchievementTop.setImageResource(R.drawable.button_achieve_normal);

	}

	public void buttonAchieveClick() {
		// Same once-only fetch, keyed on isGetArchieve.
		if (!myProfileActivity.isGetArchieve())
			myProfileActivity.getArchieve();
		imgGallery.setImageResource(R.drawable.btn_gallery_normal);
		contentRaceArchieve.setVisibility(View.VISIBLE);
		contentRaceFavorite.setVisibility(View.GONE);
		contentRaceSponsor.setVisibility(View.GONE);
		contentListImage.setVisibility(View.GONE);
		tabAction.setVisibility(View.GONE);

		imgGallery.setImageResource(R.drawable.btn_gallery_normal);
		imgGalleryTop.setImageResource(R.drawable.btn_gallery_normal);
		imgFavorite.setImageResource(R.drawable.btn_favourite_normal);
		imgFavoriteTop.setImageResource(R.drawable.btn_favourite_normal);
		imgSponsor.setImageResource(R.drawable.button_sponsors_normal);
		imgSponsorTop.setImageResource(R.drawable.button_sponsors_normal);
		imgAchievement.setImageResource(R.drawable.button_achieve_pressed);
		imgAchievementTop.setImageResource(R.drawable.button_achieve_pressed);
	}

	public int horizontal_line_height() {
		// Requires the drawable to be a BitmapDrawable; the result is the bitmap's height in
		// pixels.
		BitmapDrawable bd_horizontal_line = (BitmapDrawable) getResources().getDrawable(R.drawable.raceline_horizontal);
		return bd_horizontal_line.getBitmap().getHeight();
	}

	public int verticle_line_height() {
		// Same as horizontal_line_height but for the vertical race line drawable.
		BitmapDrawable bd_vertical_line = (BitmapDrawable) getResources().getDrawable(R.drawable.raceline_vertical);
		return bd_vertical_line.getBitmap().getHeight();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public int pxFromDp(final float dp) {
		// Truncates toward zero: 16 dp at density 2.0 gives 32 px, and 10.5 dp at density 1.5
		// gives 15 px.
		return (int) (dp * activity.getResources().getDisplayMetrics().density);
	}

	public void resizeAvatarNumberOne(int width) {
	}

	public void doSuccessGiverFlower(String num_flower) {
		// String.valueOf on a String argument turns null into the text "null", so a null count is
		// shown as that text.
		setUserNumberFlower(String.valueOf(num_flower));
		Toast.makeText(activity, "Give flower successfully!", Toast.LENGTH_LONG).show();
	}

	LinearLayout listRaceLeft, listRaceRight, listRaceCenter;

	String username;

	/**
	 * Height in pixels of the normal sponsors icon, used to size the status area in findViewById.
	 */
	private int action_height() {
		BitmapDrawable bd_sponsors_normal = (BitmapDrawable) getResources().getDrawable(R.drawable.button_sponsors_normal);
		return bd_sponsors_normal.getBitmap().getHeight();
	}

	public void setUserNumberFlower(String num_flower) {
		// Only the info page holds R.id.flower, whichever child of the pager it is; while it is not
		// attached nothing is written.
		TextView flower = (TextView) mViewPager.findViewById(R.id.flower);
		if (flower != null)
			flower.setText(num_flower);
	}
}
