/*
 * Runs the explore screen, with two tabs: a swipeable grid of random users and a pull-to-refresh,
 * endlessly paged grid of pictures, plus a user search list that takes the picture grid's place.
 * onCreate builds the views and starts the first random-user request; the tab, gender and search
 * handlers in onClick switch which view is visible and restart requests using the shared state
 * (current_gender, current_search, show_user). Picture pages come back through updateList, which
 * fills arrayFace and clears the loading flag. A flower-giving overlay is shown by
 * annimationGiveFlower, sends a request in giveFlower and is closed by hideFrameSelectFlower.
 */
package com.welvavik.bloomer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.SimpleGestureFilter;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.FaceExploreSearchAdapter;
import com.welvavik.bloomer.adapter.ListUserRandomAdapter;
import com.welvavik.bloomer.adapter.ListUserSearchAdapter;
import com.welvavik.bloomer.adapter.ThumbFacesExploreAdapter;
import com.welvavik.bloomer.fragment.MenuBottomFragment;
import com.welvavik.bloomer.fragment.SwitchRaceFragment;
import com.welvavik.bloomer.request.GetRandomUserRequest;
import com.welvavik.bloomer.request.ListGiveFlowerRequest;
import com.welvavik.bloomer.request.ListRandomFacesRequest;
import com.welvavik.bloomer.request.SearchUserRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.pulltorefresh.library.PullToRefreshBase;
import com.welvavik.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own widget clicks through onClick and gets swipe callbacks from a
 * SimpleGestureFilter, which dispatchTouchEvent feeds with every touch.
 */
public class ListFacesExploreActivity extends DefaultAuthActivity implements View.OnClickListener, SimpleGestureFilter.SimpleGestureListener{
	MenuBottomFragment menuBottomFragment;
	SharedPreferences sharedpreferences;

	private String access_token, device_token;
	
	private GridView gridView;
	private ArrayList<Face> arrayFace;
	private PullToRefreshGridView mPullRefreshGridView;
	private ThumbFacesExploreAdapter thumbFaceAdapter;
	/**
	 * Set when a page of pictures comes back empty; while set, scrolling to the bottom of the
	 * picture grid no longer requests more. It is cleared on a gender change, a full refresh, or
	 * opening the picture tab with an empty list.
	 */
	private boolean endListImage = false;

	/**
	 * Backs the random-user grid; the picture grid uses arrayFace and the search list uses
	 * arrayFaceSearch.
	 */
	private ArrayList<Face> arrayFaceRandom;
	
	private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;
	private IntentFilter intentFilter;
	
	/**
	 * Null means no search is active; otherwise the trimmed query, which is also passed to the
	 * picture requests.
	 */
	private String current_search = null;
	private SimpleGestureFilter detector;   
	
	private FrameLayout backgroundTranparent;
	private FrameLayout frameSelectFlower;
	private RelativeLayout frameInsertFlower;
	private ImageButton btnGiveFlowerFive, btnGiveFlowerTen, btnGiveFlowerTwentyFive, btnGiveFlowerCustom;
	private TextView txtGiveFlowerReceiver, txtGiveFlowerPost, txtGiveFlowerIndex;
	private FrameLayout frameGiveFlowerNotEnough;
	private TextView txtMessage, txtThank;
	private EditText edInsertFlower;
	private ImageButton insertFlowerSubmit, insertFlowerCancel;

	DisplayMetrics metrics;
	InputMethodManager in;
	private ImageView buttonFemale, buttonMale;
	private EditText txtSearch;
	private TextView txtSearchCancel;
	private ImageView btnSetting;
	private ImageView imgSearch;
	final Handler handler = new Handler();
	private ListView listView;
	private ArrayList<Face> arrayFaceSearch;
	private ListUserSearchAdapter listUserAdapter;
	private FaceExploreSearchAdapter faceExploreSearchAdapter;
	private RelativeLayout layoutTabUser, layoutTabPicture;
	private LinearLayout txtUserActive, txtPictureActive;

	private GridView gridViewUser;
	private ListUserRandomAdapter listUserRandomAdapter;
	/**
	 * True from the start of loadMorePicture until updateList runs, so the scroll listener cannot
	 * start a second page request while one is pending.
	 */
	private Boolean loading = false;
	private TextView txtNumberNotification, txtNotificationType;

	/**
	 * Filter value passed to every random-user and picture request; onCreate sets it to the value
	 * opposite to the stored "gender" preference.
	 */
	private int current_gender = 0;
	/**
	 * Side length in pixels of each of the four flower buttons, worked out in onCreate from the
	 * screen width.
	 */
	int button_give_flower_width = 0;
	
	/**
	 * True while the user tab is showing and false on the picture tab. The swipe detector is
	 * enabled only in the user-tab state.
	 */
	private boolean show_user = true;
	private TextView txtUser, txtPicture;
	private TextView txtSwipe;

	/**
	 * Zero means the user grid has not been measured yet. A positive value is the spare height
	 * split between top and bottom padding. -1 means the grid is shorter than two rows of cells.
	 */
	private int gridViewUserPaddingTop = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_faces_explore);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		in = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the keyboard closed when the screen opens, even though the search field is
		// focusable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Get Screen Size
		metrics = new DisplayMetrics();
		// The screen size is read before anything else because the gesture filter, button sizes,
		// cell sizes and page size all depend on it.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		detector = new SimpleGestureFilter(this,this, metrics.widthPixels);
		
		// One third of the screen width divided by (sqrt(13) + 9) / 3, about 4.2. For a
		// 1080-pixel-wide screen: 1080 / 3 = 360 (integer division), and 360 / 4.2018 ≈ 85.7,
		// which is truncated to 85.
		button_give_flower_width = (int) (metrics.widthPixels / 3 / ((Math.sqrt(13) + 9) / 3));

		
		// get App data
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The tokens are read again in giveFlower just before each send, so those values are the
		// ones the request uses.
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		
		// Add custom view to Action Bar
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_explore);
		View actionBarView = getSupportActionBar().getCustomView();
		// Must run before the ChatNotificationBroadcastReceiver is built further down, because it
		// assigns the two notification TextViews the receiver is given.
		findViewActionBar(actionBarView);
		
		frameSelectFlower = (FrameLayout) findViewById(R.id.frameSelectFlower);
		// The flower picker is a square one grid cell wide (width / 3). It starts INVISIBLE and is
		// revealed by the adapters that receive it.
		frameSelectFlower.getLayoutParams().height = metrics.widthPixels/3;
		frameSelectFlower.getLayoutParams().width = metrics.widthPixels/3;
		frameSelectFlower.setVisibility(View.INVISIBLE);
		
		backgroundTranparent = (FrameLayout) findViewById(R.id.backgroundTranparent);
		backgroundTranparent.setOnClickListener(this);

		// menuBottomFragment
		menuBottomFragment = new MenuBottomFragment(backgroundTranparent, frameSelectFlower);
		switchContentMenuBottomFragment(menuBottomFragment, "menu_bottom_fragment");

		// add layout to gridView
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridView);
		gridView = mPullRefreshGridView.getRefreshableView();
		// Bottom padding equal to the bottom menu height keeps the last row of thumbnails from
		// sitting under the menu.
		gridView.setPadding(0, 0, 0, menu_bottom_height());

		

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pulling down starts a request with the update flag set, so updateList clears the
				// grid and ends the refresh animation when the result arrives.
				updateRandomFaces();
			}
		});

		// Give Flower
		btnGiveFlowerFive = (ImageButton) findViewById(R.id.btnGiveFlowerFive);
		btnGiveFlowerTen = (ImageButton) findViewById(R.id.btnGiveFlowerTen);
		btnGiveFlowerTwentyFive = (ImageButton) findViewById(R.id.btnGiveFlowerTwentyFive);
		btnGiveFlowerCustom = (ImageButton) findViewById(R.id.btnGiveFlowerCustom);
		
		btnGiveFlowerFive.setOnClickListener(this);
		btnGiveFlowerFive.getLayoutParams().width = button_give_flower_width;
		btnGiveFlowerFive.getLayoutParams().height = button_give_flower_width;
		
		btnGiveFlowerTen.setOnClickListener(this);
		btnGiveFlowerTen.getLayoutParams().width = button_give_flower_width;
		btnGiveFlowerTen.getLayoutParams().height = button_give_flower_width;
		
		btnGiveFlowerTwentyFive.setOnClickListener(this);
		btnGiveFlowerTwentyFive.getLayoutParams().width = button_give_flower_width;
		btnGiveFlowerTwentyFive.getLayoutParams().height = button_give_flower_width;
		
		btnGiveFlowerCustom.setOnClickListener(this);
		btnGiveFlowerCustom.getLayoutParams().width = button_give_flower_width;
		btnGiveFlowerCustom.getLayoutParams().height = button_give_flower_width;

		txtGiveFlowerReceiver = (TextView) findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerPost = (TextView) findViewById(R.id.txtGiveFlowerPost);
		txtGiveFlowerIndex = (TextView) findViewById(R.id.txtGiveFlowerIndex);

		txtThank = (TextView) findViewById(R.id.txtThank);
		
		frameGiveFlowerNotEnough = (FrameLayout) findViewById(R.id.frameGiveFlowerNotEnough);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
        BitmapDrawable not_enough_flower = (BitmapDrawable) getResources().getDrawable( R.drawable.not_enough_flower );
		// Caps the warning text to the not_enough_flower bitmap size, minus 10 dp horizontally and
		// 30 dp vertically, so the message fits inside that image.
		txtMessage.setMaxWidth(not_enough_flower.getBitmap().getWidth()-pxFromDp(10));
		txtMessage.setMaxHeight(not_enough_flower.getBitmap().getHeight()-pxFromDp(30));
		
		frameInsertFlower = (RelativeLayout) findViewById(R.id.frameInsertFlower);
		insertFlowerCancel = (ImageButton) findViewById(R.id.insertFlowerCancel);
		insertFlowerCancel.setOnClickListener(this);
		insertFlowerSubmit = (ImageButton) findViewById(R.id.insertFlowerSubmit);
		insertFlowerSubmit.setOnClickListener(this);

		buttonFemale = (ImageButton) findViewById(R.id.buttonFemale);
		buttonFemale.setOnClickListener(this);

		buttonMale = (ImageButton) findViewById(R.id.buttonMale);
		buttonMale.setOnClickListener(this);
		
		// set gender
		int my_gender = sharedpreferences.getInt("gender", 0);
		// A stored gender of 0 (or no stored value) selects filter 1 and swaps the two button
		// images to match. Any other stored value keeps filter 0 and the images from the layout.
		if (my_gender == 0){
			current_gender = 1;
			buttonFemale.setImageResource(R.drawable.button_malerace_pressed);
			buttonMale.setImageResource(R.drawable.button_femalerace_normal);
		}else {
			current_gender = 0;
		}

		edInsertFlower = (EditText) findViewById(R.id.edInsertFlower);
		
		arrayFace = new ArrayList<Face>();
		// Each adapter shares its list with this activity, so clearing or appending to the list
		// followed by notifyDataSetChanged is how the grids are redrawn.
		thumbFaceAdapter = new ThumbFacesExploreAdapter(this, R.layout.item_thumb_face, arrayFace, frameSelectFlower, gridView, backgroundTranparent);
		gridView.setAdapter(thumbFaceAdapter);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, with 12 items where rows up to index 11 are showing, 0 + 12 == 12
				// triggers a load. The checks also require that no request is pending, that the
				// grid is on screen and that the server has not already returned an empty page.
				final int lastItem = firstVisibleItem + visibleItemCount;
				if (!loading) {
					if (gridView.getVisibility()!=View.GONE){
						if (lastItem == totalItemCount) {
							if (!endListImage) {
								loadMorePicture();
							}
						}
					}
				}
			}
		});
		
		
		gridViewUser = (GridView) findViewById(R.id.gridViewUser);

		arrayFaceRandom = new ArrayList<Face>();
		// Each random-user cell is given one third of the screen width, so two rows need 2 * width
		// / 3 pixels; refreshRamdomFace relies on this when it centres the grid.
		listUserRandomAdapter = new ListUserRandomAdapter(this, R.layout.item_user_random, arrayFaceRandom, metrics.widthPixels/3, frameSelectFlower, backgroundTranparent);
		gridViewUser.setAdapter(listUserRandomAdapter);

		listView = (ListView) findViewById(R.id.listView);
		listView.setPadding(0, 0, 0, menu_bottom_height());

		arrayFaceSearch = new ArrayList<Face>();
		listUserAdapter = new ListUserSearchAdapter(this, R.layout.item_list_search_user_explore, arrayFaceSearch);
		listView.setAdapter(listUserAdapter);

		// go to user activity
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position indexes arrayFaceSearch directly, because that list backs this
				// ListView's adapter.
				Face face = arrayFaceSearch.get(position);
				Intent modelProfile = new Intent(ListFacesExploreActivity.this, OtherProfileActivity.class);
				modelProfile.putExtra("uid", face.getId());
				modelProfile.putExtra("name", face.getName());
				startActivity(modelProfile);
			}
		});

		// search
		imgSearch = (ImageView) findViewById(R.id.imgSearch);
		imgSearch.setOnClickListener(this);
		
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		txtSearchCancel = (TextView) findViewById(R.id.txtSearchCancel);
		
		txtSearch.setOnClickListener(this);
		txtSearchCancel.setOnClickListener(this);

		// Tab layout
		layoutTabUser = (RelativeLayout) findViewById(R.id.layoutTabUser);
		layoutTabUser.setOnClickListener(this);
		txtUser = (TextView) findViewById(R.id.txtUser);
		txtUserActive = (LinearLayout) findViewById(R.id.txtUserActive);

		layoutTabPicture = (RelativeLayout) findViewById(R.id.layoutTabPicture);
		layoutTabPicture.setOnClickListener(this);
		txtPicture = (TextView) findViewById(R.id.txtPicture);
		txtPictureActive = (LinearLayout) findViewById(R.id.txtPictureActive);
		
		// text swipe
		txtSwipe = (TextView) findViewById(R.id.txtSwipe);
		RelativeLayout.LayoutParams paramTxtSwipe = new RelativeLayout.LayoutParams(
			    RelativeLayout.LayoutParams.MATCH_PARENT, pxFromDp(50));
			// Lifts the swipe hint above the bottom menu: it is 50 dp tall, aligned to the bottom,
			// with a margin equal to the menu height.
			paramTxtSwipe.bottomMargin = menu_bottom_height();
			paramTxtSwipe.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			txtSwipe.setLayoutParams(paramTxtSwipe);
		
		chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(txtNumberNotification, txtNotificationType);
		
		intentFilter = new IntentFilter();
		// The receiver registered in onResume only receives broadcasts with action "CHAT" in the
		// default category.
		intentFilter.addAction("CHAT");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		refreshRamdomFace();
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent me){
      // Call onTouchEvent of SimpleGestureFilter class
     this.detector.onTouchEvent(me);   
     // The filter sees the event first, and the event is still passed on normally, so swipes are
     // detected without taking taps away from the child views.
     return super.dispatchTouchEvent(me);
    }
	
    
	private void refreshRamdomFace() {

		// Builds a request that fills arrayFaceRandom and refreshes its adapter for the current
		// gender filter. When the request base class calls doMainFunction, a new identical request
		// is started before the base behaviour runs.
		GetRandomUserRequest getRandomUserRequest = new GetRandomUserRequest(this, arrayFaceRandom, listUserRandomAdapter, current_gender) {

			@Override
			protected void doMainFunction() {
				refreshRamdomFace();
				super.doMainFunction();
			}

			@Override
			protected void doSuccessFunction(final JSONObject json) throws JSONException {
				// Before the first measurement, the grid is hidden while it fills, so it is never
				// shown unpadded and then shifted.
				if (gridViewUserPaddingTop==0){
					gridViewUser.setVisibility(View.INVISIBLE);
				}
				
				super.doSuccessFunction(json);
				
				if (gridViewUserPaddingTop==0){
					// calculate grid view padding
					int layoutUserHeight = gridViewUser.getHeight();
					// Example on a 1080-pixel screen at density 3: 2 * 1080 / 3 + 30 = 750. A
					// 900-pixel-tall grid gives 150 spare pixels, applied as 75 at the top and 75
					// at the bottom. A shorter grid hides the swipe hint and stores -1. An exact
					// match leaves 0, so the next success measures again.
					int layoutUserRealHeight = 2*metrics.widthPixels/3 +pxFromDp(10);
					if (layoutUserHeight>layoutUserRealHeight){
						gridViewUserPaddingTop = layoutUserHeight - layoutUserRealHeight;
						gridViewUser.setPadding
						(0, gridViewUserPaddingTop/2, 0, gridViewUserPaddingTop/2);
					}else if (layoutUserHeight<layoutUserRealHeight){
						txtSwipe.setVisibility(View.GONE);
						gridViewUserPaddingTop = -1;
					}
					
					gridViewUser.setVisibility(View.VISIBLE);
				}
			}
		};
		getRandomUserRequest.execute();
	}

	/**
	 * Appends the next page of pictures. The post id of the last loaded face is the paging cursor;
	 * an empty list sends "" to ask for the first page. The update flag is false, so updateList
	 * adds to the grid without clearing it.
	 */
	protected void loadMorePicture() {
		loading = true;
		String post_id = "";
		if (!arrayFace.isEmpty()) {
			Face lastFace = arrayFace.get(arrayFace.size() - 1);
			post_id = lastFace.getPostId();
		}

		ListRandomFacesRequest randomFacesRequest = new ListRandomFacesRequest(this, getMaxONScreen(), post_id, current_gender, current_search, false) {

			@Override
			protected void doMainFunction() {
				loadMorePicture();
			}
		};
		randomFacesRequest.execute();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the gallery screen returns OK, the pictures are cleared and the first page is
		// requested again, with the update flag set.
		if (requestCode == MyProfileActivity.FLAG_ACTIVITY_GALLERY) {
			if (resultCode == RESULT_OK) {
				arrayFace.clear();
				updateRandomFaces();
			}
		}
	}	
	
	// goto Setting Activity
	private void findViewActionBar(View view){
		btnSetting = (ImageButton) view.findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent setting = new Intent(ListFacesExploreActivity.this, SettingsActivity.class);
				startActivity(setting);
			}
		});
		
		txtNumberNotification = (TextView) view.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView) view.findViewById(R.id.txtNotificationType);
	
		ImageButton btnAnnounce =  (ImageButton) view.findViewById(R.id.btnAnnounce);
		btnAnnounce.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				txtNumberNotification.setVisibility(View.GONE);
					
					// The type text is "CHAT" only after the notification receiver sets it. That
					// case opens the chat list and clears the type; any other value opens the
					// general notification list. The count badge is hidden in both cases.
					if (txtNotificationType.getText().toString().equals("CHAT"))
					{
						txtNotificationType.setText(null);
						Intent chatList = new Intent(ListFacesExploreActivity.this, ListChatActivity.class);
						startActivity(chatList);
	
					}
					else
					{
						Intent chatNotification = new Intent(ListFacesExploreActivity.this, ListNotificationActivity.class);
						startActivity(chatNotification);
					}	
			}
		});
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the dimmed background closes the flower overlay the same way Cancel does.
		case R.id.backgroundTranparent:
			hideFrameSelectFlower();
			break;
		case R.id.btnGiveFlowerFive:
			// The three preset buttons send fixed counts of 1, 10 and 100 flowers to the receiver
			// currently loaded in the overlay.
			giveFlower(1);
			break;
		case R.id.btnGiveFlowerTen:
			giveFlower(10);
			break;
		case R.id.btnGiveFlowerTwentyFive:
			giveFlower(100);
			break;
		case R.id.btnGiveFlowerCustom:
			// Shows the number-entry panel on top of the picker; it is sent with
			// insertFlowerSubmit.
			frameInsertFlower.setVisibility(View.VISIBLE);
			break;
		case R.id.insertFlowerCancel:
			hideFrameSelectFlower();
			break;
		case R.id.insertFlowerSubmit:
			int numFlower = 0;
			try {
				// A non-numeric entry shows a toast and leaves the overlay open. The keyboard is
				// hidden in either case, and the overlay is closed only by the giveFlower path.
				numFlower = Integer.parseInt(edInsertFlower.getText().toString());
				giveFlower(numFlower);
			} catch (NumberFormatException nfe) {
				Toast.makeText(getBaseContext(), "Number flower not correct", Toast.LENGTH_SHORT).show();
			}
			in.hideSoftInputFromWindow(edInsertFlower.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.buttonFemale:
			// Picking the filter that is already active does nothing. Otherwise the paging end
			// flag is reset and both grids are emptied so that no faces from the old filter
			// remain.
			if (current_gender != 0) {
				current_gender = 0;
				buttonFemale.setImageResource(R.drawable.button_malerace_normal);
				buttonMale.setImageResource(R.drawable.button_femalerace_pressed);
				endListImage = false;
				// A new random-user request is started only on the user tab; no request is started
				// for the picture grid here.
				if (show_user){
					arrayFaceRandom.clear();
					listUserRandomAdapter.notifyDataSetChanged();
					arrayFace.clear();
					thumbFaceAdapter.notifyDataSetChanged();
					refreshRamdomFace();
				}else {
					arrayFaceRandom.clear();
					listUserRandomAdapter.notifyDataSetChanged();
					arrayFace.clear();
					thumbFaceAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.buttonMale:
			if (current_gender != 1) {
				current_gender = 1;
				buttonFemale.setImageResource(R.drawable.button_malerace_pressed);
				buttonMale.setImageResource(R.drawable.button_femalerace_normal);
				endListImage = false;
				if (show_user){
					arrayFaceRandom.clear();
					listUserRandomAdapter.notifyDataSetChanged();
					arrayFace.clear();
					thumbFaceAdapter.notifyDataSetChanged();
					refreshRamdomFace();
				}else {
					arrayFaceRandom.clear();
					listUserRandomAdapter.notifyDataSetChanged();
					arrayFace.clear();
					thumbFaceAdapter.notifyDataSetChanged();
				}
			}
			break;
		case R.id.txtSearch:
			// The first tap in the search field swaps the gender buttons for the Cancel label;
			// later taps find the buttons already gone.
			if (buttonMale.getVisibility()!=View.GONE){
				buttonMale.setVisibility(View.GONE);
				buttonFemale.setVisibility(View.GONE);
				
				txtSearchCancel.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.imgSearch:
			// Surrounding blanks are trimmed before the text is used as the search term (the
			// requests encode it). A blank query clears the search and goes back to the random
			// picture grid.
			String txt_search = txtSearch.getText().toString().trim();
			if (txt_search.length() > 0) {
				current_search = txt_search;
				searchUser();
				gridView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				

				// Swipes are disabled while results are listed, so a left swipe cannot reload
				// random users behind the list.
				detector.setEnabled(false);
				
				buttonFemale.setVisibility(View.GONE);
				buttonMale.setVisibility(View.GONE);
			} else {
				current_search = null;
				updateRandomFaces();
				gridView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				

				detector.setEnabled(true);
				buttonFemale.setVisibility(View.VISIBLE);
				buttonMale.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.txtSearchCancel:
			current_search = null;
			buttonMale.setVisibility(View.VISIBLE);
			buttonFemale.setVisibility(View.VISIBLE);
			txtSearchCancel.setVisibility(View.GONE);
			txtSearch.setText(null);
			txtSearch.clearFocus();
			listView.setVisibility(View.GONE);
			// The picture grid is shown again only on the picture tab. On the user tab the swipe
			// detector is re-enabled instead, and the user grid's visibility is not touched here.
			if (!show_user){
				gridView.setVisibility(View.VISIBLE);
				
			}else{
				detector.setEnabled(true);
			}
			break;
		case R.id.layoutTabUser:
			// Tapping the tab that is already active does nothing. Switching hides the picture
			// grid and its pull-to-refresh wrapper, shows the user grid, and fetches users only if
			// none are loaded yet.
			if (!show_user) {
				show_user = true;
				detector.setEnabled(show_user);
				
				txtUser.setTextColor(Color.RED);
				txtUserActive.setVisibility(View.VISIBLE);

				txtPicture.setTextColor(Color.BLACK);
				txtPictureActive.setVisibility(View.GONE);
				
				mPullRefreshGridView.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				gridViewUser.setVisibility(View.VISIBLE);

				// The swipe hint comes back unless measurement found the grid too short (-1).
				if (gridViewUserPaddingTop>=0){
					txtSwipe.setVisibility(View.VISIBLE);
				}
				if (arrayFaceRandom.size()==0){
					refreshRamdomFace();
				}
			}
			break;
		case R.id.layoutTabPicture:
			if (show_user) {
				show_user = false;
				detector.setEnabled(show_user);
				
				txtUser.setTextColor(Color.BLACK);
				txtUserActive.setVisibility(View.GONE);

				txtPicture.setTextColor(Color.RED);
				txtPictureActive.setVisibility(View.VISIBLE);			
				
				mPullRefreshGridView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.VISIBLE);
				gridViewUser.setVisibility(View.GONE);
				
				txtSwipe.setVisibility(View.GONE);
				// The first page is loaded only when the picture list is empty, so switching back
				// and forth keeps the already loaded pages and scroll position.
				if (arrayFace.size()==0){
					endListImage = false;
					loadMorePicture();
				}
			}
			break;		
		default:
			break;
		}
	}

	private void searchUser() {
		// Fills arrayFaceSearch through listUserAdapter for current_search. As with the other
		// requests, doMainFunction starts another identical request before the base behaviour.
		SearchUserRequest searchUserRequest = new SearchUserRequest(this, current_search, arrayFaceSearch, listUserAdapter) {

			@Override
			protected void doMainFunction() {
				searchUser();
				super.doMainFunction();
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				super.onPostExecute(json);
			}
		};
		searchUserRequest.execute();
	}

	/**
	 * Builds the give-flower request from the overlay's hidden text fields. An index of "-1" marks
	 * a gift to a user; any other index sends a gift to the post in txtGiveFlowerPost. The overlay
	 * is closed right after the request is started, whatever the outcome.
	 */
	private void giveFlower(final int num_flower) {

		JSONObject jsonobj = new JSONObject();
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("num_flower", num_flower);

			String receiver = txtGiveFlowerReceiver.getText().toString();
			String post = txtGiveFlowerPost.getText().toString();

			jsonobj.put("receiver", Integer.parseInt(receiver));
			if (txtGiveFlowerIndex.getText().toString().equals("-1")) {
				jsonobj.put("type","user");
			} else {
				jsonobj.put("type","post");
				jsonobj.put("post_id",post);
			}
			// The request is given the bottom menu's flower counter and the not-enough and
			// custom-entry frames, so it can update them when it completes.
			ListGiveFlowerRequest giveFlowerRequest = new ListGiveFlowerRequest(this, jsonobj, menuBottomFragment.txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower) {
				@Override
				protected void doOnPostDeleted(String result) {
					// A deleted-post reply is sent to onPostDeleted, which offers to reload the
					// pictures.
					onPostDeleted(result);
				}

				@Override
				protected void doMainFunction() {
					giveFlower(num_flower);
					super.doMainFunction();
				}
		
			};
			giveFlowerRequest.execute();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		hideFrameSelectFlower();
	}

	/**
	 * Resets every part of the flower overlay to GONE and restores the bottom menu's flower
	 * button, so annimationGiveFlower can reuse the same views next time.
	 */
	private void hideFrameSelectFlower() {
		
		backgroundTranparent.setVisibility(View.GONE);
		frameInsertFlower.setVisibility(View.GONE);
		frameSelectFlower.setVisibility(View.GONE);
		btnGiveFlowerFive.setVisibility(View.GONE);
		btnGiveFlowerTen.setVisibility(View.GONE);
		btnGiveFlowerTwentyFive.setVisibility(View.GONE);
		btnGiveFlowerCustom.setVisibility(View.GONE);
		
		this.gridView.setEnabled(true);
		if (show_user){
			
			// Swipes are allowed again only on the user tab, matching the state set by the tab
			// handlers.
			detector.setEnabled(true);
		}
		menuBottomFragment.frameFlower.setBackgroundResource(R.drawable.button_flower_normal);
		menuBottomFragment.txtNumberFlower.setTextColor(Color.WHITE);
	}

	/**
	 * Page size for picture requests: the number of screen heights' worth of square cells (height
	 * / (width / 3)) times three columns, plus one extra row. For example, 1080 × 1920 gives 1920
	 * / 360 = 5 rows, so 3 * 5 + 3 = 18 faces.
	 */
	private int getMaxONScreen() {
		int result = metrics.heightPixels / (metrics.widthPixels / 3);
		result = 3 * result + 3;
		return result;
		
	}

	/**
	 * Receives a page of pictures. With update set, it first empties the grid, resets the end flag
	 * and stops the pull-to-refresh spinner. An empty array marks the end of the list; otherwise
	 * each face is appended in order, and an item with a missing or mistyped field is skipped
	 * without losing the rest.
	 */
	public void updateList(JSONArray faces, boolean update) {
		loading = false;

		if (update) {
			arrayFace.clear();
			thumbFaceAdapter.notifyDataSetChanged();
			endListImage = false;
			if (mPullRefreshGridView.isRefreshing()) {
				mPullRefreshGridView.onRefreshComplete();
			}
		}

		if (faces.length() != 0) {
			for (int i = 0; i < faces.length(); i++) {
				try {
					JSONObject face = faces.getJSONObject(i);
					Face f = new Face();
					f.setId(face.getInt("uid"));
					f.setName(face.getString("name"));
					f.setPhoto(face.getString("photo"));
					f.setAvatar(face.getString("avatar"));
					f.setFlower(face.getString("num_flower"));
					f.setTime(face.getInt("timestamp"));
					f.setPostId(face.getString("post_id"));

					arrayFace.add(f);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			thumbFaceAdapter.notifyDataSetChanged();
		} else {
			endListImage = true;
		}
	}
	
	/**
	 * Fans the four flower buttons out of the picker one after another, 50 ms apart, with swipes
	 * turned off while the overlay is open. With width 1080 and button 85, the offsets are (-137,
	 * -219), (-53, -275), (53, -275) and (137, -219), a symmetric arc above the picker.
	 */
	public void annimationGiveFlower(){
		this.detector.setEnabled(false);
		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerFive.setVisibility(View.VISIBLE);
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0, -(metrics.widthPixels/3 - button_give_flower_width)/2);
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, -(metrics.widthPixels/3 - 5*button_give_flower_width/3));
				ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerFive, pvhX, pvhY);
				objAnim.start();
		    }
		}, 50);

		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerTen.setVisibility(View.VISIBLE);
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0, -(metrics.widthPixels/6 - 3*button_give_flower_width/2));
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, -(metrics.widthPixels/3 - button_give_flower_width));
				ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTen, pvhX, pvhY);
				objAnim.start();
		    }
		}, 100);
		
		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0, (metrics.widthPixels/6 - 3*button_give_flower_width/2));
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, -(metrics.widthPixels/3 - button_give_flower_width));
				ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTwentyFive, pvhX, pvhY);
				objAnim.start();
		    }
		}, 150);
		
		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerCustom.setVisibility(View.VISIBLE);
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0, (metrics.widthPixels/3 - button_give_flower_width)/2);
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, -(metrics.widthPixels/3 - 5*button_give_flower_width/3));
				ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerCustom, pvhX, pvhY);
				objAnim.start();
		    }
		}, 200);
	}
	
	private void switchContentMenuBottomFragment(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Every back-stack entry is popped first, so only the fragment placed now remains in the
		// menuBottom container.
		while (fragmentManager.popBackStackImmediate()) {}

		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.menuBottom, fragment, tag);

			// A SwitchRaceFragment replaces the container without a back-stack entry; any other
			// fragment is added under its tag.
			if (!(fragment instanceof SwitchRaceFragment)) {
				transaction.addToBackStack(tag);
			}

			transaction.commit();
		}
	}
	
	public int pxFromDp(final float dp) {
	    // Converts dp to pixels using the display density, truncating toward zero: 10 dp at
	    // density 2.625 gives 26.
	    return (int)(dp * getResources().getDisplayMetrics().density);
	}
	
	
	protected void onResume() {

		super.onResume();
		registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
	}
	@Override
	public void onStop() {
		super.onStop();
		if (chatNotificationBroadcastReceiver!=null){
			unregisterReceiver(chatNotificationBroadcastReceiver);
		}
	}
	/**
	 * Asks for the first page again (empty cursor, update flag true), so updateList replaces the
	 * grid's contents. Used by pull-to-refresh, a blank search, the gallery result and the
	 * deleted-post dialog.
	 */
	private  void updateRandomFaces(){
		ListRandomFacesRequest randomFacesRequest = new ListRandomFacesRequest(this, getMaxONScreen(), "", current_gender, current_search, true){
			@Override
			protected void doMainFunction() {
				updateRandomFaces();
				super.doMainFunction();
			}
		};
		randomFacesRequest.execute();
	}
	
	public int getGridViewUserPaddingTop(){
		// When the grid was too short to pad (-1), this returns the negated scroll offset;
		// otherwise it returns the top padding, which is half the spare height.
		return (gridViewUserPaddingTop<0)?-gridViewUser.getScrollY():gridViewUserPaddingTop/2;
	}

	@Override
	public void onSwipe(int direction) {
	  // Only a left swipe on the user tab does anything: it fetches a new set of random users.
	  // Other directions and the picture tab are ignored.
	  if (show_user){
		switch(direction) {
		// a left swipe loads new random users
		case SimpleGestureFilter.SWIPE_LEFT:
			refreshRamdomFace();
			break;
	    default :
	    	break;
	    }
	  }
	}

	@Override
	public void onDoubleTap() {
		
	}
	
	/**
	 * Shows the server's message in a dialog that cannot be dismissed with Back; "Yes" clears the
	 * pictures and reloads the first page.
	 */
	protected void onPostDeleted(String result) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("Error");

		alertDialogBuilder.setMessage(result).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				arrayFace.clear();
				updateRandomFaces();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}
	
	
}
