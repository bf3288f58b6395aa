/*
 * Drives the race screen. It hosts three fragments: the race slider in the content frame, the race
 * switcher and the bottom menu. It sizes the board from the screen width and turns taps on the
 * flower, search, gender and race-type buttons into calls on the slider fragment's updateRace or
 * into network requests. The gender, race_id, my_position and race_favourite state lives here and
 * is read whenever a race is reloaded, while fragments call back through public methods such as
 * getRace, showStatus, annimationGiveFlower and the image setters. A scroll observer hides the
 * three top bars in stages as the board scrolls down and brings them all back on an upward scroll.
 * The sizes worked out in onCreate (frameLeftWidth, the flower button width and the bar heights)
 * must exist before setHandleEventItems and the status popup methods use them.
 */
package com.welvavik.bloomer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.RaceLoadingDialog;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListUserSearchRaceAdapter;
import com.welvavik.bloomer.fragment.MenuBottomFragment;
import com.welvavik.bloomer.fragment.SliderFragment;
import com.welvavik.bloomer.fragment.SwitchRaceFragment;
import com.welvavik.bloomer.request.GiveFlowerRequest;
import com.welvavik.bloomer.request.SearchUserInRaceRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.pulltorefresh.library.PullToRefreshBase;
import com.welvavik.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the authenticated base activity and is itself the click listener for most of its views;
 * onClick dispatches on the view id.
 */
public class RaceActivity extends DefaultAuthActivity implements OnClickListener {
	public static final String IMAGEBUTTONGIVEFLOWER_TAG = "";
	private LinearLayout contentFrame;
	private Fragment contentFragment;
	SliderFragment sliderFragment;
	SwitchRaceFragment switchRaceFragment;
	MenuBottomFragment menuBottomFragment;

	int profileWidth = 0;
	/**
	 * Posts the staggered flower button animations on the main thread.
	 */
	final Handler handler = new Handler();
	private FrameLayout frameSelectFlower, backgroundTranparent;

	private LinearLayout listRaceLeft, listRaceCenter, listRaceRight;

	private RelativeLayout actionBar;

	private EditText txtSearch;
	private ImageView imgSearch, btnTopThree, btnMyPostition, btnRaceFavorite,
			btnChangeGender;
	private TextView  txtRefresh,
			txtSearchCancel, txtFlowerStatus, txtRankStatus, txtNameStatus;
	private CircleImageView avatarStatus;

	SharedPreferences sharedpreferences;
	private ListUserSearchRaceAdapter listUserAdapter;

	private String access_token, device_token;
	private TableLayout layoutActionTop;

	private LinearLayout layoutMain;
	private LinearLayout switchRace;

	/**
	 * layoutStatus is the status popup overlay; layoutMarginTop is a spacer whose height pushes
	 * layoutMainStatus, placed below it, down to the tapped avatar.
	 */
	private RelativeLayout layoutStatus;
	private LinearLayout layoutMainStatus;

	private LinearLayout layoutMarginTop;
	private LinearLayout layoutSearchUser;
	private ScrollView scrollView;

	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * Race gender held as the string "0" or "1"; set in onCreate, toggled by changeGenderRace,
	 * overwritten by changeTypeRace for my position, or by setGender.
	 */
	private String gender = "0";

	/**
	 * frameLeftWidth is the width of the left race column and also the side of the square flower
	 * picker; button_give_flower_width is derived from it in onCreate.
	 */
	int frameLeftWidth = 0, button_give_flower_width = 0;
	/**
	 * race_id stays -1 until getRace stores one; irace is the race index from the intent extras
	 * and is -1 when none was chosen.
	 */
	private int race_id = -1, irace = -1, actionBarHeight = 0,
			switchRaceHeight = 0, actionTopHeight = 0;

	DisplayMetrics metrics;

	/**
	 * my_position selects the list around the user's own rank and race_favourite the favourite
	 * list; changeTypeRace and a search by rank both clear race_favourite.
	 */
	private boolean my_position = false, race_favourite = false;

	private TextView favoriteId;

	private ListView listView;
	/**
	 * Backing list for the search results adapter; the search request fills it, and every close
	 * path clears it and then calls notifyDataSetChanged.
	 */
	private ArrayList<Face> arrayFaceSearch;

	/**
	 * Used to hide the keyboard after the custom flower entry form is used.
	 */
	InputMethodManager in;

	private IntentFilter intentFilter;
	private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;

	private TextView txtNumberNotification, txtNotificationType;

	private LinearLayout layoutTapMessage;

	private FrameLayout frameGiveFlowerNotEnough;

	private TextView txtMessage;

	private RelativeLayout frameInsertFlower;

	private EditText edInsertFlower;

	private ImageButton insertFlowerCancel, insertFlowerSubmit;
	private ImageButton btnGiveFlowerFive, btnGiveFlowerTen,
			btnGiveFlowerTwentyFive, btnGiveFlowerCustom, btnSetting;

	private TextView txtGiveFlowerReceiver, txtGiveFlowerPost,
			txtGiveFlowerIndex, txtThank, txtStatus;

	private ImageView btnSearchUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_race);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Without a stored uid the login screen is started, but onCreate does not return, so the
		// rest of the setup still runs behind it.
		if (!sharedpreferences.contains("uid")) {
			Intent mainIntent = new Intent(RaceActivity.this,
					LoginActivity.class);
			startActivity(mainIntent);
		}

		// show loading dialog only first start application
		if (sharedpreferences
				.getBoolean("first_load", true)) {
			// The flag is written with commit, a synchronous write, before the dialog shows, so
			// only the first launch ever sees the loading dialog.
			sharedpreferences
					.edit()
					.putBoolean("first_load", false)
					.commit();
			final RaceLoadingDialog raceLoadingDialog = new RaceLoadingDialog(
					RaceActivity.this);
			raceLoadingDialog.showLoadingDialog();
			// Uses the handle field, which is already built because field initialisers run before
			// onCreate; the dialog closes after 2000 ms.
			handle.postDelayed(new Runnable() {

				@Override
				public void run() {
					raceLoadingDialog.dismissLoadingDialog();
				}
			}, 2000);
		}

		getSupportActionBar().hide();

		// Must run before the receiver is built further down, since it looks up the two
		// notification TextViews that the receiver is given.
		findViewActionBar();

		Bundle b = getIntent().getExtras();
		if (b != null) {
			irace = b.getInt("irace", -1);
			int race_gender = b.getInt("gender",
					sharedpreferences.getInt("gender", 0));

			// With no chosen race the board shows the other gender: a stored user gender of 0
			// gives race gender "1", and anything else gives "0".
			if (irace == -1) {
				// User not choice race
				// Set gender by gender of user
				if (race_gender == 0)
					gender = "1";
				else
					gender = "0";
			} else {
				// User choice race
				// Set gender is gender of choice and my_position from extras
				my_position = b.getBoolean("my_position", false);
				// race_gender falls back to the user's stored gender when the extra is absent.
				gender = String.valueOf(race_gender);
			}
		} else {
			// B == null, cannot get intent information
			// Set gender by gender of user
			if (sharedpreferences.getInt("gender", 0) == 0)
				gender = "1";
			else
				gender = "0";
		}
		// Real screen metrics; widthPixels drives every board size below.
		metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The left column is half the screen less one horizontal line, e.g. 1080 px wide with a 40
		// px line gives 500. The divisor in the next line is (sqrt(13) + 9) / 3, about 4.20, so a
		// 500 px column gives a 118 px button after truncation.
		frameLeftWidth = ((metrics.widthPixels / 2) - horizontal_line_width());
		// Calculate button_give_flower_width
		// a = frameLeftWidth / ( ( Sqt(13) + 9 ) / 3 )
		button_give_flower_width = (int) (frameLeftWidth / ((Math.sqrt(13) + 9) / 3));
		frameSelectFlower = (FrameLayout) findViewById(R.id.frameSelectFlower);
		backgroundTranparent = (FrameLayout) findViewById(R.id.backgroundTranparent);
		listRaceLeft = (LinearLayout) findViewById(R.id.parentListRaceLeft);
		listRaceCenter = (LinearLayout) findViewById(R.id.parentListRaceCenter);
		listRaceRight = (LinearLayout) findViewById(R.id.parentListRaceRight);

		txtRefresh = (TextView) findViewById(R.id.txtRefresh);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll);
		// The inner ScrollView goes to the slider fragment and is also watched by the bar-hiding
		// scroll listener.
		scrollView = mPullRefreshScrollView.getRefreshableView();
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		// All layout offsets below are built from these three pixel heights: the action bar height
		// from the theme, the race switcher fixed at 45 dp (135 px at density 3.0), and the action
		// top row as tall as the pressed male race drawable.
		actionBarHeight = getActionBarHeight();
		switchRaceHeight = pxFromDp(45);
		actionTopHeight = get_view_height(R.drawable.btn_malerace_pressed);

		// The slider gets the three race columns, the picker frame, both scroll views,
		// frameLeftWidth and actionBarHeight, so it fills and lays out the board with the same
		// sizes this activity uses.
		sliderFragment = new SliderFragment(RaceActivity.this, access_token,
				device_token, frameSelectFlower, listRaceLeft, listRaceCenter,
				listRaceRight, scrollView, mPullRefreshScrollView,
				frameLeftWidth, actionBarHeight);
		// Each switch method first pops the whole back stack, and of these three only the bottom
		// menu ends with a back-stack entry, so it is committed last.
		switchContent(sliderFragment, "home_fragment");

		switchRaceFragment = new SwitchRaceFragment(RaceActivity.this, irace);
		switchContentRaceFragment(switchRaceFragment, "switch_race_fragment");

		menuBottomFragment = new MenuBottomFragment(backgroundTranparent,
				frameSelectFlower);
		switchContentMenuBottomFragment(menuBottomFragment,
				"menu_bottom_fragment");

		btnGiveFlowerFive = (ImageButton) findViewById(R.id.btnGiveFlowerFive);
		btnGiveFlowerTen = (ImageButton) findViewById(R.id.btnGiveFlowerTen);
		btnGiveFlowerTwentyFive = (ImageButton) findViewById(R.id.btnGiveFlowerTwentyFive);
		btnGiveFlowerCustom = (ImageButton) findViewById(R.id.btnGiveFlowerCustom);

		txtGiveFlowerReceiver = (TextView) findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerPost = (TextView) findViewById(R.id.txtGiveFlowerPost);
		txtGiveFlowerIndex = (TextView) findViewById(R.id.txtGiveFlowerIndex);
		txtThank = (TextView) findViewById(R.id.txtThank);
		frameGiveFlowerNotEnough = (FrameLayout) findViewById(R.id.frameGiveFlowerNotEnough);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		frameInsertFlower = (RelativeLayout) findViewById(R.id.frameInsertFlower);
		insertFlowerCancel = (ImageButton) findViewById(R.id.insertFlowerCancel);
		insertFlowerSubmit = (ImageButton) findViewById(R.id.insertFlowerSubmit);
		edInsertFlower = (EditText) findViewById(R.id.edInsertFlower);

		contentFrame = (LinearLayout) findViewById(R.id.content_frame);

		layoutTapMessage = (LinearLayout) findViewById(R.id.layoutTapMessage);
		favoriteId = (TextView) findViewById(R.id.favorite_id);

		txtStatus = (TextView) findViewById(R.id.txtStatus);
		layoutStatus = (RelativeLayout) findViewById(R.id.layoutStatus);
		layoutMainStatus = (LinearLayout) findViewById(R.id.layoutMainStatus);
		layoutStatusContent = (LinearLayout) findViewById(R.id.layoutStatusContent);
		layoutMarginTop = (LinearLayout) findViewById(R.id.layoutMarginTop);
		avatarStatus = (CircleImageView) findViewById(R.id.avatarStatus);
		txtNameStatus = (TextView) findViewById(R.id.txtNameStatus);
		txtRankStatus = (TextView) findViewById(R.id.txtRankStatus);
		txtFlowerStatus = (TextView) findViewById(R.id.txtFlowerStatus);
		btnChangeGender = (ImageView) findViewById(R.id.btnChangeGender);
		btnRaceFavorite = (ImageView) findViewById(R.id.btnRaceFavorite);
		btnTopThree = (ImageView) findViewById(R.id.btnTopThree);
		btnMyPostition = (ImageView) findViewById(R.id.btnMyPostition);
		btnSearchUser = (ImageView) findViewById(R.id.btnSearchUser);
		actionBar = (RelativeLayout) findViewById(R.id.actionBar);
		switchRace = (LinearLayout) findViewById(R.id.switchRace);
		layoutActionTop = (TableLayout) findViewById(R.id.layoutActionTop);
		layoutSearchUser = (LinearLayout) findViewById(R.id.layoutSearchUser);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		imgSearch = (ImageView) findViewById(R.id.imgSearch);
		txtSearchCancel = (TextView) findViewById(R.id.txtSearchCancel);
		listView = (ListView) findViewById(R.id.listView);
		// The bottom padding keeps the last result row above the bottom menu.
		listView.setPadding(0, 0, 0, menu_bottom_height());
		arrayFaceSearch = new ArrayList<Face>();
		listUserAdapter = new ListUserSearchRaceAdapter(RaceActivity.this,
				R.layout.item_list_search_user_chat, arrayFaceSearch);
		// Tapping a result reloads the race at that user's rank, which also closes the search
		// panel.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Face face = arrayFaceSearch.get(position);
				searchUserInRaceByRank(face.getRank());
			}
		});
		listView.setAdapter(listUserAdapter);

		// The receiver writes into the notification badge and type views that findViewActionBar
		// found.
		chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(
				txtNumberNotification, txtNotificationType);
		// Matches broadcasts with action CHAT in the default category; registration happens in
		// onResume.
		intentFilter = new IntentFilter("CHAT");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the views found above and the sizes computed earlier, so it runs last.
		setHandleEventItems();
	}

	/**
	 * Pops the back stack empty, then replaces the bottom menu container. The instanceof test is
	 * against SwitchRaceFragment, so the bottom menu fragment gets a back-stack entry; a null
	 * fragment only pops.
	 */
	private void switchContentMenuBottomFragment(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Pop off everything on the back stack
		while (fragmentManager.popBackStackImmediate())
			;
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(R.id.menuBottom, fragment, tag);
			if (!(fragment instanceof SwitchRaceFragment)) {
				transaction.addToBackStack(tag);
			}
			transaction.commit();
		}
	}

	/**
	 * Same pop-then-replace for the race switcher container; a SwitchRaceFragment is committed
	 * without a back-stack entry.
	 */
	private void switchContentRaceFragment(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Pop off everything on the back stack
		while (fragmentManager.popBackStackImmediate())
			;
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(R.id.switchRace, fragment, tag);
			if (!(fragment instanceof SwitchRaceFragment)) {
				transaction.addToBackStack(tag);
			}
			transaction.commit();
		}
	}

	/**
	 * Public so fragments can swap the main content. The slider fragment is the root and is not
	 * put on the back stack, while any other fragment is. contentFragment remembers the last one
	 * shown, and a null argument just empties the back stack.
	 */
	public void switchContent(Fragment fragment, String tag) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Pop off everything on the back stack
		while (fragmentManager.popBackStackImmediate())
			;
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(R.id.content_frame, fragment, tag);
			if (!(fragment instanceof SliderFragment)) {
				transaction.addToBackStack(tag);
			}
			transaction.commit();
			contentFragment = fragment;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onStop.
		registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		// unregistering reciever if reciever not null
		if (this.chatNotificationBroadcastReceiver != null) {
			unregisterReceiver(this.chatNotificationBroadcastReceiver);
		}

	}

	private void setHandleEventItems() {
		// The bar height is set explicitly so that the translation distances in the hide methods
		// match the real view size.
		actionBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				actionBarHeight));
		// The top padding lets the board start beneath the three stacked bars, overlapping them by
		// 50 dp; the bottom padding clears the bottom menu.
		layoutMain.setPadding(0, switchRaceHeight + actionTopHeight
				+ actionBarHeight - pxFromDp(50), 0, menu_bottom_height());

		mPullRefreshScrollView.setTxtRefresh(txtRefresh);
		RelativeLayout.LayoutParams paramLayoutActionTop = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// layoutActionTop sits directly below the action bar and the race switcher, which is why
		// hideActionTop moves it up by all three heights.
		paramLayoutActionTop.topMargin = actionBarHeight + switchRaceHeight;
		layoutActionTop.setLayoutParams(paramLayoutActionTop);

		// Tapping the dimmed backdrop closes the flower buttons.
		backgroundTranparent.setOnClickListener(this);

		// Init width of list race at left and center
		LinearLayout.LayoutParams paramLeft = (LinearLayout.LayoutParams) listRaceLeft
				.getLayoutParams();
		LinearLayout.LayoutParams paramCenter = (LinearLayout.LayoutParams) listRaceCenter
				.getLayoutParams();
		// The left and center columns together take half the screen plus one line width, e.g. 500
		// + 80 = 580 of 1080, which leaves 500 for the right column.
		paramLeft.width = frameLeftWidth;
		paramCenter.width = horizontal_line_width() * 2;
		listRaceLeft.setLayoutParams(paramLeft);
		listRaceCenter.setLayoutParams(paramCenter);

		// The picker is a square as wide as the left column; the four buttons fan out inside it in
		// annimationGiveFlower.
		frameSelectFlower.setLayoutParams(new RelativeLayout.LayoutParams(
				frameLeftWidth, frameLeftWidth));

		btnGiveFlowerFive.setOnClickListener(this);
		// Each flower button is a square of button_give_flower_width, the size the fan-out offsets
		// are computed from.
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

		insertFlowerCancel.setOnClickListener(this);
		insertFlowerSubmit.setOnClickListener(this);

		// Caps the message text at the bubble bitmap less 10 dp across and 30 dp down, so it stays
		// inside the not-enough-flower image.
		BitmapDrawable not_enough_flower = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.not_enough_flower);
		txtMessage.setMaxWidth(not_enough_flower.getBitmap().getWidth()
				- pxFromDp(10));
		txtMessage.setMaxHeight(not_enough_flower.getBitmap().getHeight()
				- pxFromDp(30));

		// Initial board height is 14/15 of the screen width plus 5 dp and one vertical line, e.g.
		// 1008 px plus those for a 1080 px screen; setlayoutNotEmptyRace sets the same value
		// again.
		contentFrame.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (metrics.widthPixels * 14 / 15)
						+ pxFromDp(5) + verticle_line_height()));

		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-to-refresh reloads the current race_id through the race switcher
						// fragment.
						switchRaceFragment.refreshRace(race_id);
					}
				});

		scrollView.setOnTouchListener(new OnTouchListener() {
			// startY and lastY hold the two most recent scroll offsets; DISTANCE is the upward
			// step in pixels that brings the bars straight back.
			int DISTANCE = 3, startY = 0, lastY = 0;

			private ViewTreeObserver observer;
			OnScrollChangedListener onScrollChangedListener = new OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					// startY takes the previous offset, so each callback compares exactly one
					// scroll step.
					startY = lastY;
					lastY = scrollView.getScrollY();

					// On a downward scroll the bars hide in stages as the offset passes cumulative
					// thresholds, e.g. with heights of 100, 135 and 168 px the action top hides
					// past 100, the switcher past 235 and the action bar past 403. Each flag stops
					// its animation from restarting on later steps.
					if (lastY > startY) {
						if (lastY > actionTopHeight && !isActionTopHide) {
							isActionTopHide = true;
							hideActionTop();
						}
						if (lastY > (actionTopHeight + switchRaceHeight)
								&& !isSwitchRaceHide) {
							isSwitchRaceHide = true;
							hideSwitchRace();
						}
						if (lastY > (actionTopHeight + switchRaceHeight + actionBarHeight)
								&& !isActionBarHide) {
							isActionBarHide = true;
							hideActionBar();
						}

						// isMenuHide records that at least one bar is hidden, which is what both
						// upward branches test.
						if (isActionBarHide || isSwitchRaceHide
								|| isActionTopHide) {
							isMenuHide = true;
						}
					} else if (lastY < (startY - DISTANCE) && isMenuHide) {
						isMenuHide = false;
						isActionTopHide = false;
						isSwitchRaceHide = false;
						isActionBarHide = false;
						showMenuBar();
					} else if (lastY < startY
							&& isMenuHide
							&& lastY < (actionTopHeight + switchRaceHeight + actionBarHeight)
							&& isMenuHide) {
						// A smaller upward step also restores the bars once the offset is back
						// within the bars' combined height.
						isMenuHide = false;
						isActionTopHide = false;
						isSwitchRaceHide = false;
						isActionBarHide = false;
						showMenuBar();
					}

					// Any scroll hides the tap hint.
					if (layoutTapMessage.getVisibility() != View.GONE) {
						layoutTapMessage.setVisibility(View.GONE);
					}
				}
			};

			@Override
			public boolean onTouch(View v, final MotionEvent event) {

				// The scroll listener is attached lazily on the first touch. If the stored
				// observer is no longer alive, the view's current observer replaces it, so the
				// listener keeps receiving scroll changes.
				if (observer == null) {
					observer = RaceActivity.this.scrollView
							.getViewTreeObserver();
					observer.addOnScrollChangedListener(onScrollChangedListener);
				} else if (!observer.isAlive()) {
					observer.removeOnScrollChangedListener(onScrollChangedListener);
					observer = RaceActivity.this.scrollView
							.getViewTreeObserver();
					observer.addOnScrollChangedListener(onScrollChangedListener);
				}
				// Returning false leaves the touch to the ScrollView, so scrolling itself still
				// works.
				return false;
			}
		});

		layoutStatus.setOnClickListener(this);
		btnChangeGender.setOnClickListener(this);
		btnRaceFavorite.setOnClickListener(this);
		btnTopThree.setOnClickListener(this);
		btnMyPostition.setOnClickListener(this);
		btnSearchUser.setOnClickListener(this);
		txtSearchCancel.setOnClickListener(this);
		txtSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action runs a search; other editor actions report
				// unhandled and get default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					handled = true;
				}
				return handled;
			}
		});
		imgSearch.setOnClickListener(this);

		// The status text is at least the left column less 5 dp wide and scrolls inside itself
		// when long.
		txtStatus.setMinWidth(frameLeftWidth - pxFromDp(5));
		txtStatus.setMovementMethod(new ScrollingMovementMethod());
	}

	/**
	 * search user by name or rank in a race
	 */
	protected void search() {
		// The input is trimmed: empty shows a prompt, a leading # means a rank, and anything else
		// is a name. For example "#12" reloads at rank 12, while "#" or "#ab" shows the rank error
		// because parseInt fails on "" and "ab".
		String key = txtSearch.getText().toString().trim();
		boolean match = key.startsWith("#");
		if (key.length() <= 0) {
			Toast.makeText(getBaseContext(), "Please input name or #ranking",
					Toast.LENGTH_SHORT).show();
		} else if (match == true) {
			String s = key.substring(1, key.length());
			try {
				int rank = Integer.parseInt(s);
				searchUserInRaceByRank(rank);
			} catch (NumberFormatException e) {
				Toast.makeText(getBaseContext(), "Rank not correct",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			searchUserInRace(key);
		}
	}

	/**
	 * update race by gender, race id, term, my_position and race_favourite
	 * 
	 * @param gender
	 * @param id
	 * @param term
	 * @param my_position
	 * @param race_favourite
	 */
	public void updateRace(String gender, int id, String term,
			boolean my_position, boolean race_favourite) {
		// Forwards with the gender-changed flag false and passes the current favourite flag both
		// as the new and as the previous favourite state.
		sliderFragment.updateRace(gender, id, term, my_position, false,
				race_favourite, race_favourite);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backgroundTranparent:
			hideFrameGiveFlower();
			break;
		// The three preset buttons send 1, 10 and 100 flowers for the current race_id.
		case R.id.btnGiveFlowerFive:
			giveFlowerExcute(race_id, 1);
			break;
		case R.id.btnGiveFlowerTen:
			giveFlowerExcute(race_id, 10);
			break;
		case R.id.btnGiveFlowerTwentyFive:
			giveFlowerExcute(race_id, 100);
			break;
		// The custom button swaps the picker for the number entry form, while the backdrop stays
		// visible.
		case R.id.btnGiveFlowerCustom:
			frameInsertFlower.setVisibility(View.VISIBLE);
			frameSelectFlower.setVisibility(View.GONE);
			break;
		// Cancel closes the form, backdrop and picker, resets the bottom menu flower button to its
		// normal look and hides the keyboard.
		case R.id.insertFlowerCancel:
			frameInsertFlower.setVisibility(View.GONE);
			backgroundTranparent.setVisibility(View.GONE);
			frameSelectFlower.setVisibility(View.GONE);
			menuBottomFragment.frameFlower
					.setBackgroundResource(R.drawable.button_flower_normal);
			menuBottomFragment.txtNumberFlower.setTextColor(Color.WHITE);
			in.hideSoftInputFromWindow(
					edInsertFlower.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.insertFlowerSubmit:
			// Non-numeric input shows a toast and no request is sent; the keyboard is hidden
			// either way.
			try {
				int numFlower = Integer.parseInt(edInsertFlower.getText()
						.toString());
				giveFlowerExcute(race_id, numFlower);
			} catch (NumberFormatException e) {
				Toast.makeText(getBaseContext(), "Number flower not correct",
						Toast.LENGTH_SHORT).show();
			}
			in.hideSoftInputFromWindow(
					edInsertFlower.getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.imgSearch:
			search();
			break;
		// Closing search clears the query and results and restores the search button's normal
		// image.
		case R.id.txtSearchCancel:
			btnSearchUser.setImageResource(R.drawable.btn_search_normal);
			layoutSearchUser.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);

			txtSearch.setText(null);
			arrayFaceSearch.clear();
			listUserAdapter.notifyDataSetChanged();
			hideKeyboard();
			break;
		case R.id.btnChangeGender:
			changeGenderRace();
			break;
		case R.id.btnRaceFavorite:
			// Switches to the favourite list only when it is not already shown.
			if (!race_favourite)
				getRaceFavorite();
			break;
		case R.id.btnTopThree:
			// Clears my_position and reloads through changeTypeRace, which also clears the
			// favourite flag.
			if (!my_position && !race_favourite || my_position
					|| race_favourite) {
				my_position = false;
				changeTypeRace();
			}
			break;
		case R.id.btnMyPostition:
			// Can not touch this button when my position
			if (!my_position || race_favourite) {
				// Still allowed while the favourite list shows, even if my_position is already
				// true, so the user can leave the favourite list.
				my_position = true;
				changeTypeRace();
			}
			break;
		case R.id.btnSearchUser:

			// Toggles the search panel; closing it clears the query, results and keyboard the same
			// way as the cancel text does.
			if (layoutSearchUser.getVisibility() == View.GONE) {
				btnSearchUser.setImageResource(R.drawable.btn_search_pressed);
				layoutSearchUser.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
			} else {
				btnSearchUser.setImageResource(R.drawable.btn_search_normal);
				layoutSearchUser.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);

				txtSearch.setText(null);
				arrayFaceSearch.clear();
				listUserAdapter.notifyDataSetChanged();
				hideKeyboard();
			}

			break;
		case R.id.layoutStatus:
			// Tapping the status popup closes it.
			layoutStatus.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Builds the JSON body from the stored tokens, the race id under race_name, the flower count
	 * and the receiver id read from txtGiveFlowerReceiver. It then runs a GiveFlowerRequest that
	 * is handed the views it updates. The buttons are hidden right after, whether or not the body
	 * could be built.
	 */
	private void giveFlowerExcute(int raceId, int num_flower) {
		JSONObject jsonobj = new JSONObject();
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("race_name", raceId);
			jsonobj.put("num_flower", num_flower);
			jsonobj.put("receiver", Integer.parseInt(txtGiveFlowerReceiver
					.getText().toString()));
			jsonobj.put("type", "user");
			// JSONObject.put with a null value removes the key, so the body carries no post_id
			// entry.
			jsonobj.put("post_id", null);

			GiveFlowerRequest giveFlowerRequest = new GiveFlowerRequest(this,
					jsonobj, layoutTapMessage, favoriteId, txtGiveFlowerIndex,
					frameSelectFlower, listRaceLeft, listRaceRight,
					menuBottomFragment.txtNumberFlower, sliderFragment,
					frameGiveFlowerNotEnough, txtMessage) {
				// When the request calls doMainFunction, the same give is sent again with the same
				// race and count before the base handling runs.
				@Override
				protected void doMainFunction() {
					giveFlowerExcute(raceId, num_flower);
					super.doMainFunction();
				}
			};
			giveFlowerRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		hideFrameGiveFlower();
	}

	/**
	 * Hides the backdrop, entry form and all four flower buttons and resets the bottom menu flower
	 * button. The buttons keep their translation, but annimationGiveFlower restarts each animation
	 * from 0.
	 */
	public void hideFrameGiveFlower() {
		backgroundTranparent.setVisibility(View.GONE);
		frameInsertFlower.setVisibility(View.GONE);
		menuBottomFragment.frameFlower
				.setBackgroundResource(R.drawable.button_flower_normal);
		menuBottomFragment.txtNumberFlower.setTextColor(Color.WHITE);
		btnGiveFlowerFive.setVisibility(View.GONE);
		btnGiveFlowerTen.setVisibility(View.GONE);
		btnGiveFlowerTwentyFive.setVisibility(View.GONE);
		btnGiveFlowerCustom.setVisibility(View.GONE);
	}

	/**
	 * Brings back all hidden bars and resets the flags, so the next downward scroll hides them in
	 * stages again; it does nothing when no bar is hidden.
	 */
	public void showHUD() {
		if (isMenuHide) {
			isMenuHide = false;
			isActionTopHide = false;
			isSwitchRaceHide = false;
			isActionBarHide = false;
			showMenuBar();
		}
	}

	/**
	 * Shows the backdrop and picker, then fans the four buttons out one by one at 50, 100, 150 and
	 * 200 ms. With F as frameLeftWidth and b as the button width, the outer buttons move (F-b)/2
	 * sideways and F-5b/3 up, and the inner ones F/2-3b/2 sideways and F-b up. For example, F 500
	 * and b 118 give outer offsets of ±191 and -304 and inner ones of ±73 and -382, an arc that is
	 * higher in the middle.
	 */
	public void annimationGiveFlower() {
		backgroundTranparent.setVisibility(View.VISIBLE);
		frameSelectFlower.setVisibility(View.VISIBLE);
		layoutTapMessage.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerFive.setVisibility(View.VISIBLE);
				// The first button takes the left outer slot; the offsets are integer maths
				// widened to float.
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f,
						-((frameLeftWidth - button_give_flower_width)) / 2);
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f,
						-(frameLeftWidth - ((button_give_flower_width * 5) / 3)));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerFive, pvhX,
						pvhY).start();
			}
		}, 50);
		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerTen.setVisibility(View.VISIBLE);
				// Left inner slot, raised the full F-b.
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f,
						-((frameLeftWidth / 2)
								- ((3 * button_give_flower_width) / 2)));
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f,
						-(frameLeftWidth - button_give_flower_width));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTen, pvhX,
						pvhY).start();
			}
		}, 100);
		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
				// Right inner slot, the mirror of the previous button.
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f,
						(frameLeftWidth / 2)
								- ((3 * button_give_flower_width) / 2));
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f,
						-(frameLeftWidth - button_give_flower_width));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTwentyFive,
						pvhX, pvhY).start();
			}
		}, 150);
		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerCustom.setVisibility(View.VISIBLE);
				// Right outer slot, the mirror of the first button.
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f,
						(frameLeftWidth - button_give_flower_width) / 2);
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f,
						-(frameLeftWidth - ((button_give_flower_width * 5) / 3)));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerCustom,
						pvhX, pvhY).start();
			}
		}, 200);
	}

	/**
	 * Both conversions truncate toward zero, e.g. 45 dp at density 3.0 gives 135 px and 10 px
	 * gives 3 dp.
	 */
	public int dpFromPx(final float px) {
		return (int) (px / getResources().getDisplayMetrics().density);
	}

	public int pxFromDp(final float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Flips the gender between "0" and "1", drops my_position and reloads the same race_id,
	 * keeping the favourite state.
	 */
	public void changeGenderRace() {
		// toggle gender race
		if (gender.equals("0"))
			gender = "1";
		else
			gender = "0";
		my_position = false;
		sliderFragment.updateRace(gender, race_id, null, my_position, false,
				race_favourite, race_favourite);
	}

	/**
	 * Wires the settings and announcement buttons and keeps the two notification TextViews in
	 * fields for the chat receiver.
	 */
	private void findViewActionBar() {
		btnSetting = (ImageButton) findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent setting = new Intent(RaceActivity.this,
						SettingsActivity.class);
				startActivity(setting);
			}
		});

		txtNumberNotification = (TextView) findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView) findViewById(R.id.txtNotificationType);
		ImageButton btnAnnounce = (ImageButton) findViewById(R.id.btnAnnounce);
		btnAnnounce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The badge hides on tap. A type text of "CHAT" opens the chat list and clears the
				// type; anything else opens the notification list.
				txtNumberNotification.setVisibility(View.GONE);
				if (txtNotificationType.getText().toString()
						.equals("CHAT")) {
					txtNotificationType.setText(null);
					Intent chatList = new Intent(RaceActivity.this,
							ListChatActivity.class);
					startActivity(chatList);
				} else {
					Intent chatNotification = new Intent(RaceActivity.this,
							ListNotificationActivity.class);
					startActivity(chatNotification);
				}
			}
		});
	}

	/**
	 * get new race base race id
	 * 
	 * @param race_id
	 */
	public void getRace(final int race_id) {
		// Stores the id used by every later reload, flower give and search, then reloads with the
		// current gender and flags.
		this.race_id = race_id;
		updateRace(gender, race_id, null, my_position, race_favourite);
	}

	/**
	 * get race favorite
	 */
	private void getRaceFavorite() {
		// Sets the flag first, so the reload and the next favourite tap both see it; the
		// previous-favourite argument is false.
		race_favourite = true;
		sliderFragment.updateRace(gender, race_id, null, my_position, false,
				race_favourite, false);
	}

	/**
	 * get type race <br/>
	 * If race type is my position -> race my position <br/>
	 * Else race top three
	 */
	public void changeTypeRace() {
		// Reloads the top or the my-position list. The favourite mode always ends here, and its
		// old value is passed on. For my position the gender is forced to the user's stored
		// gender, and the change flag is set when it differs, e.g. a user of gender 1 viewing race
		// "0" switches to "1".
		boolean change_gender = false;
		String my_gender = String.valueOf(sharedpreferences.getInt("gender", 0));
		boolean race_favourite_before = race_favourite;
		race_favourite = false;
		if (my_position == true && !gender.equals(my_gender)) {
			gender = my_gender;
			change_gender = true;
		}
		sliderFragment.updateRace(gender, race_id, null, my_position,
				change_gender, race_favourite, race_favourite_before);
	}

	@Override
	public void onBackPressed() {

		// Back does not finish the activity. Yes sends the user to the home screen through a
		// main/home intent, No cancels, and the dialog cannot be dismissed any other way.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Exit Application");
		alertDialogBuilder.setMessage("Do you want to exit ?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * set layout for loading state is not have race in center board
	 */
	public void setlayoutEmptyRace() {
		// Board height while no race is loaded: 14/15 of the screen width plus 10 dp, with no
		// vertical line term.
		contentFrame.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (metrics.widthPixels * 14 / 15)
						+ pxFromDp(10)));
	}

	/**
	 * set layout for finish state of update race which have right and left
	 * fragment on background board
	 */
	public void setlayoutNotEmptyRace() {
		// Same height as the one set in setHandleEventItems.
		contentFrame.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, (metrics.widthPixels * 14 / 15)
						+ pxFromDp(5) + verticle_line_height()));
	}

	/**
	 * set my position for race
	 * 
	 * @param my_position
	 */
	public void setMyPosition(final boolean my_position) {
		this.my_position = my_position;
	}

	/**
	 * set gender for race
	 * 
	 * @param gender
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

	private LinearLayout layoutStatusContent;

	/**
	 * Shows the status popup for a board item. Position 0 is the center leader; odd positions map
	 * to left column child (position-1)/2 and even ones to right column child position/2-1, e.g. 1
	 * gives left 0, 2 gives right 0, 3 gives left 1 and 4 gives right 1. The sizes are pixel
	 * values.
	 */
	public void showStatus(final int position, final String name,
			final int name_size, final String rank, final String flower,
			final int rank_size, final String status) {

		txtStatus.setText(status);
		// Resets the scroll so a long earlier status does not leave the new one scrolled.
		txtStatus.scrollTo(0, 0);
		txtNameStatus.setText(name, BufferType.SPANNABLE);
		txtNameStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, name_size);
		txtRankStatus.setText(rank, BufferType.SPANNABLE);
		txtRankStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, rank_size);
		txtFlowerStatus.setText(flower, BufferType.SPANNABLE);
		txtFlowerStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, rank_size);

		int type = -1;
		if (position > 0)
			type = position % 2;
		switch (type) {
		case -1: // position 0: center
			// In the center case the avatar is a third of the screen width and the popup spans the
			// full width. Its top is the bars, 5 dp and 3/5 of the width (648 px on a 1080 px
			// screen), less the arrow and the current scroll.
			int avatar_width = metrics.widthPixels / 3;
			int height = verticle_line_height() + avatar_width
					+ arrow_status_height();

			avatarStatus.setImageDrawable(sliderFragment.avatarNumberOne
					.getDrawable());
			avatarStatus.getLayoutParams().width = avatar_width;
			avatarStatus.getLayoutParams().height = avatar_width;
			avatarStatus.setBorderWidth(pxFromDp(5));

			int margin_top = actionBarHeight + switchRaceHeight + pxFromDp(5)
					+ actionTopHeight + (metrics.widthPixels * 3) / 5
					- arrow_status_height() - scrollView.getScrollY();

			RelativeLayout.LayoutParams paramsLayoutStatusContent = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, margin_top);
			layoutMarginTop.setLayoutParams(paramsLayoutStatusContent);

			RelativeLayout.LayoutParams paramsLayoutStatus = new RelativeLayout.LayoutParams(
					metrics.widthPixels, height);
			paramsLayoutStatus.addRule(RelativeLayout.BELOW, R.id.layoutMarginTop);
			layoutMainStatus.setLayoutParams(paramsLayoutStatus);

			layoutStatus.setGravity(Gravity.RIGHT);
			layoutStatusContent.setGravity(Gravity.CENTER_HORIZONTAL);

			layoutStatus.setVisibility(View.VISIBLE);
			break;
		case 0: // position this even is right race
			// clone item bettween right fragment
			cloneItemRight(position / 2 - 1);
			break;
		case 1:// position this odd is left race
			// clone item bettween list race left
			cloneItemLeft((position - 1) / 2);
			break;
		}
	}

	/**
	 * clone item left race for position odd in background story board
	 * 
	 * @param position
	 */
	private void cloneItemLeft(final int position) {
		// The popup sizes match a column item: the avatar is a quarter of the width and the
		// vertical line is 4/5 of the avatar less the horizontal line, e.g. 1080 px and a 20 px
		// line give 270 and 200.
		int avatar_width = metrics.widthPixels / 4;
		int verticle_line_real = (avatar_width - horizontal_line_height()) * 4 / 5;

		// Copies the drawable from the tapped child of the left column, so the index must name a
		// child that exists there.
		CircleImageView avatar = (CircleImageView) listRaceLeft.getChildAt(
				position).findViewById(R.id.avatar);
		// Avatar of status
		avatarStatus.setImageDrawable(avatar.getDrawable());
		avatarStatus.getLayoutParams().width = avatar_width;
		avatarStatus.getLayoutParams().height = avatar_width;
		avatarStatus.setBorderWidth(pxFromDp(2));

		// height is one column item made of two line segments, e.g. (20 + 200) × 2 = 440; the
		// popup adds the arrow below it.
		int height = (horizontal_line_height() + verticle_line_real) * 2;
		int realHeight = height + arrow_status_height();

		int margin_top = getLayoutStatusLeftMarginTop(position, height);
		RelativeLayout.LayoutParams paramsLayoutStatusContent = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, margin_top);
		// The spacer carries the top offset, and the popup is placed below it.
		layoutMarginTop.setLayoutParams(paramsLayoutStatusContent);

		RelativeLayout.LayoutParams paramsLayoutStatus = new RelativeLayout.LayoutParams(
				frameLeftWidth, realHeight);
		paramsLayoutStatus.addRule(RelativeLayout.BELOW, R.id.layoutMarginTop);
		layoutMainStatus.setLayoutParams(paramsLayoutStatus);

		layoutStatus.setGravity(Gravity.LEFT);
		layoutStatusContent.setGravity(Gravity.LEFT);

		layoutStatus.setVisibility(View.VISIBLE);
	}

	/**
	 * clone item right race for position even in background story board
	 * 
	 * @param position
	 */
	private void cloneItemRight(final int position) {
		int avatar_width = metrics.widthPixels / 4;
		int verticle_line_real = (avatar_width - horizontal_line_height()) * 4 / 5;

		// Copies the drawable from the tapped child of the right column, so the index must name a
		// child that exists there.
		CircleImageView avatar = (CircleImageView) listRaceRight.getChildAt(
				position).findViewById(R.id.avatar);
		// Avatar of status
		avatarStatus.setImageDrawable(avatar.getDrawable());
		avatarStatus.getLayoutParams().width = avatar_width;
		avatarStatus.getLayoutParams().height = avatar_width;
		avatarStatus.setBorderWidth(pxFromDp(2));

		int height = (horizontal_line_height() + verticle_line_real) * 2;
		int realHeight = height + arrow_status_height();
		int margin_top = getLayoutStatusRightMarginTop(position, height,
				verticle_line_real);
		// The right popup starts after the left column, the center column and one vertical line.
		int margin_left = frameLeftWidth + horizontal_line_width() * 2
				+ vertical_line_width();

		RelativeLayout.LayoutParams paramsLayoutStatusContent = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, margin_top);
		layoutMarginTop.setLayoutParams(paramsLayoutStatusContent);

		RelativeLayout.LayoutParams paramsLayoutStatus = new RelativeLayout.LayoutParams(
				frameLeftWidth, realHeight);
		paramsLayoutStatus.setMargins(margin_left, 0, 0, 0);
		paramsLayoutStatus.addRule(RelativeLayout.BELOW, R.id.layoutMarginTop);
		layoutMainStatus.setLayoutParams(paramsLayoutStatus);

		layoutStatus.setGravity(Gravity.RIGHT);
		layoutStatusContent.setGravity(Gravity.RIGHT);

		layoutStatus.setVisibility(View.VISIBLE);
	}

	/**
	 * get margin top for status of current user is left of race display <br/>
	 * calculate margin top bettween avatar selected of current user and avatar
	 * current user match that user click
	 * 
	 * @param position
	 * @param height
	 * @return
	 */
	private int getLayoutStatusLeftMarginTop(final int position, // position of
																	// clicked
																	// user,
																	// ignore
																	// position
																	// of
																	// number 1
			final int height) { // real height of item
		/* Init distance layout status */
		int avatarWidth = metrics.widthPixels / 4;
		// top is the screen offset of the first left item: the bars, 5 dp, 56/15 of an avatar
		// width (1008 px for a 270 px avatar) and one vertical line, less the arrow. Subtracting
		// scrollY below turns a board position into a screen position.
		int top = actionBarHeight + switchRaceHeight + pxFromDp(5) // distance
																	// from top
																	// of
																	// screen to
																	// avatar
																	// number one
																	// in center
				+ actionTopHeight + // height of top 3-no-1 - male/ female /
									// my_position
				(avatarWidth * 56 / 15) + verticle_line_height()
				- arrow_status_height();
		// Each earlier item adds one full height, e.g. position 2 with a height of 440 adds 880
		// px.
		int margin_top = (position) * height + top - scrollView.getScrollY();
		return margin_top;
	}

	/**
	 * get margin top for status of current user is right of race display <br/>
	 * calculate margin top bettween avatar selected of current user and avatar
	 * current user match that user click
	 * 
	 * @param position
	 * @param height
	 * @param verticle_line_real
	 * @return
	 */
	private int getLayoutStatusRightMarginTop(final int position, // position of
																	// clicked
																	// user,
																	// ignore
																	// position
																	// of
																	// number 1
			final int height, final int verticle_line_real) { // real height of
																// item
		/* Init distance layout status */
		int avatarWidth = metrics.widthPixels / 4;
		// Same as the left offset plus one vertical segment and one horizontal line, which is half
		// an item height, because right items sit that much lower than left ones.
		int top = actionBarHeight + switchRaceHeight + pxFromDp(5) // distance
																	// from top
																	// of
																	// screen to
																	// avatar
																	// number one
																	// in center
				+ actionTopHeight + // height of top 3-no-1 - male/ female /
									// my_position
				(avatarWidth * 56 / 15) + verticle_line_height()
				+ verticle_line_real + horizontal_line_height()
				- arrow_status_height();

		int margin_top = (position) * height + top - scrollView.getScrollY();

		return margin_top;
	}

	/**
	 * set image resource for change gender button
	 * 
	 * @param idView
	 */
	public void setChangeGenderImageResource(final int idView) {
		// These setters let fragments show the current gender and list mode on the four buttons.
		btnChangeGender.setImageResource(idView);
	}

	/**
	 * set image resource for top three button
	 * 
	 * @param idView
	 */
	public void setTopThreeImageResource(final int idView) {
		btnTopThree.setImageResource(idView);
	}

	/**
	 * set image resource for my position button
	 * 
	 * @param idView
	 */
	public void setMyPositionImageResource(final int idView) {
		btnMyPostition.setImageResource(idView);
	}

	/**
	 * set image resource for race favorite button
	 * 
	 * @param idView
	 */
	public void setRaceFavoriteImageResource(final int idView) {
		btnRaceFavorite.setImageResource(idView);
	}

	/**
	 * search user in a race by name
	 * 
	 * @param key
	 *            : name user
	 */
	private void searchUserInRace(final String key) {
		// Fills arrayFaceSearch through the adapter for the current race_id and gender;
		// doMainFunction runs the same search again before the base handling.
		SearchUserInRaceRequest searchUserRequest = new SearchUserInRaceRequest(
				RaceActivity.this, key, race_id, gender, arrayFaceSearch,
				listUserAdapter) {
			@Override
			protected void doMainFunction() {
				searchUserInRace(key);
				super.doMainFunction();
			}
		};
		searchUserRequest.execute();
	}

	/**
	 * search user in a race by rank
	 * 
	 * @param rank
	 */
	protected void searchUserInRaceByRank(final int rank) {
		// Clears and closes the search panel and drops both list modes. It then reloads with the
		// term "%23" plus the rank, the percent-encoded form of the "#" prefix, e.g. rank 7 gives
		// "%237".
		txtSearch.setText(null);
		arrayFaceSearch.clear();
		listUserAdapter.notifyDataSetChanged();
		String term = "%23" + String.valueOf(rank);
		my_position = false;
		race_favourite = false;
		btnSearchUser.setImageResource(R.drawable.btn_search_normal);
		layoutSearchUser.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		sliderFragment.updateRace(gender, race_id, term, my_position, false,
				race_favourite, race_favourite);
	}

	public int pxToDp(final int px) {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Divides by densityDpi over the 160 baseline and rounds, e.g. 300 px at 480 dpi gives 100
		// dp.
		int dp = Math.round(px / (dm.densityDpi / 160f));
		return dp;
	}

	/**
	 * Moves all three bars back to translation 0 together over 300 ms, from wherever each one is.
	 */
	public void showMenuBar() {
		AnimatorSet animSet = new AnimatorSet();
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(layoutActionTop,
				View.TRANSLATION_Y, 0);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(switchRace,
				View.TRANSLATION_Y, 0);
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(actionBar,
				View.TRANSLATION_Y, 0);
		animSet.playTogether(anim1, anim2, anim3);
		animSet.setDuration(300);
		animSet.start();
	}

	/**
	 * Each hide slides a bar up by the total height above its bottom edge, so it ends just off the
	 * top of the screen.
	 */
	public void hideActionBar() {
		AnimatorSet animSet = new AnimatorSet();
		ObjectAnimator anim = ObjectAnimator.ofFloat(actionBar,
				View.TRANSLATION_Y, -actionBarHeight);
		animSet.playTogether(anim);
		animSet.setDuration(300);
		animSet.start();
	}

	public void hideSwitchRace() {
		AnimatorSet animSet = new AnimatorSet();
		ObjectAnimator anim = ObjectAnimator.ofFloat(switchRace,
				View.TRANSLATION_Y, -(actionBarHeight + switchRaceHeight));
		animSet.playTogether(anim);
		animSet.setDuration(300);
		animSet.start();
	}

	public void hideActionTop() {
		AnimatorSet animSet = new AnimatorSet();
		ObjectAnimator anim = ObjectAnimator.ofFloat(layoutActionTop,
				View.TRANSLATION_Y, -(actionBarHeight + switchRaceHeight
						+ actionTopHeight));
		animSet.playTogether(anim);
		animSet.setDuration(300);
		animSet.start();
	}

	/**
	 * Resolves the theme's actionBarSize to pixels; returns 0 if the attribute does not resolve.
	 */
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}
		} else {
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, getResources().getDisplayMetrics());
			}
		}
		return actionBarHeight;
	}

	/**
	 * Shared by the scroll listener, showHUD and the bar animations; isMenuHide is true while any
	 * bar is hidden.
	 */
	boolean isMenuHide = false, isActionBarHide = false,
			isSwitchRaceHide = false, isActionTopHide = false;

	/**
	 * Used only for the first-launch loading dialog delay.
	 */
	Handler handle = new Handler();
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Uses the search field's window token, so it closes the keyboard opened for search.
		inputManager.hideSoftInputFromWindow(txtSearch.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Tells other code whether the search panel is open.
	 */
	public boolean isSearchUser() {
		return layoutSearchUser.getVisibility() == View.VISIBLE;
	}
}
