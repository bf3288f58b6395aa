/*
 * Shows one picture post from a user's gallery in a square slider, with its caption and latest
 * comments. The viewer can give flowers, report the post, or, for their own post, edit and delete
 * it. onCreate reads the intent extras and compares the stored and passed uids to decide
 * ownership. It then installs the slider and bottom-menu fragments and wires the clickable views
 * to the single onClick switch. The slider fragment supplies the post id for each request: comment
 * loads on resume and pull-to-refresh, flower gifts, and post and comment deletion. Successful
 * child screens and deletions end this screen with RESULT_OK, and the chat receiver is registered
 * in onResume and removed in onStop.
 */
package com.welvavik.bloomer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.fragment.MenuBottomFragment;
import com.welvavik.bloomer.fragment.SliderGalleryProfileFragment;
import com.welvavik.bloomer.request.CommentPictureRequest;
import com.welvavik.bloomer.request.DeleteCommentRequest;
import com.welvavik.bloomer.request.DeletePostRequest;
import com.welvavik.bloomer.request.GiveFlowerPictureRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.bloomer.utils.StringUtils;
import com.welvavik.pulltorefresh.library.PullToRefreshBase;
import com.welvavik.pulltorefresh.library.PullToRefreshScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single OnClickListener for most views in the layout; onClick routes by view id, so any view
 * registered with this listener needs a matching case or its clicks fall through to the default
 * no-op.
 */
public class GalleryPictureProfileActivity extends DefaultAuthActivity implements
		OnClickListener {

	/**
	 * Slider fragment that owns the list of posts; its current post or position is read on every
	 * action, so it is created in onCreate before onResume first runs.
	 */
	SliderGalleryProfileFragment gallery;
	private JSONArray jsonArray;
	private Fragment contentFragment;
	private int position;
	private FrameLayout backgroundTranparent;
	private FrameLayout frameSelectFlower;
	DisplayMetrics metrics;
	/**
	 * Side length in pixels of each of the four give-flower buttons: one third of the screen width
	 * divided by (9 + sqrt(13)) / 3, about 4.2019; for a 1080 px wide screen that is 360 / 4.2019
	 * ≈ 85.7, truncated to 85.
	 */
	int button_give_flower_width = 0;
	/**
	 * Created while the activity is constructed on the main thread, so the delayed runnables in
	 * annimationGiveFlower run on the UI thread and may touch views.
	 */
	Handler handler = new Handler();
	private ImageButton btnGiveFlowerFive;
	private ImageButton btnGiveFlowerTen;
	private ImageButton btnGiveFlowerTwentyFive;
	private ImageButton btnGiveFlowerCustom;
	private RelativeLayout frameInsertFlower;
	private FrameLayout frameGiveFlowerNotEnough;
	private LinearLayout contentSlider;
	private ImageButton insertFlowerSubmit;
	private ImageButton insertFlowerCancel;
	private EditText edInsertFlower;

	private String access_token;
	private String device_token;
	/**
	 * Extras of the launch intent, read again later for the profile owner's uid and name.
	 */
	Bundle b;
	MenuBottomFragment menuBottomFragment;
	SharedPreferences sharedpreferences;

	// Detail post
	private RelativeLayout layoutDescription;
	private EditText txtContentPost;
	private ImageView imgComment;
	private ImageView imgSponsor;
	private ImageView imgReport;
	private LinearLayout listComment;
	private TextView viewAllComment;
	/**
	 * True when the stored signed-in uid equals the uid extra; switches the UI between owner
	 * actions (edit, delete) and the visitor action (report), and is passed to every comment
	 * request.
	 */
	private boolean my_post;
	private Button btnEdit;
	private Button btnDelete;
	private ImageView imgUpdateContentPost;

	// Report
	private RelativeLayout frameReport;
	private Button btnReport;
	private Button btnReportCancel;

	private TextView txtMessage;
	private RelativeLayout frameDeleteComment;
	private Button btnDeleteComment;
	private Button btnDeleteCommentCancel;
	/**
	 * Id of the comment the user last asked to delete, set by the comment request's deleteComment
	 * hook and consumed when the confirm button is pressed.
	 */
	private String current_comment;
	InputMethodManager in;

	// Action bar notification
	private TextView txtNumberNotification;
	private TextView txtNotificationType;
	private IntentFilter intentFilter;
	private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;

	// Pull to fresh
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private ScrollView scrollView;

	private LinearLayout layoutScrollView;

	/**
	 * Post id whose comments were last loaded successfully by getComment, refresfPage or
	 * getOnlyComment; stays null until one of them succeeds.
	 */
	private String current_post_comment;
	private int my_id;

	private ScrollView scrollDescription;
	private boolean editing_caption = false;

	/**
	 * Order matters here: the action bar views are found before the broadcast receiver is built,
	 * because the receiver is handed those TextViews, and all views are looked up before
	 * setHandleEventItems and setStyleItems attach listeners and sizes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_picture_profile);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());

		in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		// Size of the give flower buttons
		button_give_flower_width = (int) ((((metrics.widthPixels / 3) / ((9 + Math
				.sqrt(13)) / 3))));

		b = getIntent().getExtras();
		// The stored uid is a string that must parse as an int or parseInt throws; it defaults to
		// "0" while the extra defaults to -1, so a launch without a uid extra is never treated as
		// the user's own post.
		my_id = Integer.parseInt(sharedpreferences.getString("uid", "0"));
		if (my_id == b.getInt("uid", -1)) {
			my_post = true;
		} else {
			my_post = false;
		}

		// Setup action bar
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_post);
		View actionBarView = getSupportActionBar().getCustomView();
		// Must run before the broadcast receiver below is constructed, since it fills
		// txtNumberNotification and txtNotificationType, which the receiver is given.
		findViewActionBar(actionBarView);

		// Get data input
		String array = b.getString("array_face");
		// position is the index of the post shown first in the slider; the array_face extra is the
		// JSON text of all posts.
		this.position = b.getInt("position");

		// get slider content
		contentSlider = (LinearLayout) findViewById(R.id.contentSlider);
		// Height equals the screen width, so the slider area is square, e.g. 1080 x 1080 px on a
		// 1080 px wide screen.
		LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, metrics.widthPixels);
		contentSlider.setLayoutParams(params);

		frameSelectFlower = (FrameLayout) findViewById(R.id.frameSelectFlower);
		backgroundTranparent = (FrameLayout) findViewById(R.id.backgroundTranparent);

		// set Menu bottom fragment
		menuBottomFragment = new MenuBottomFragment(backgroundTranparent,
				frameSelectFlower, b.getInt("type", 0) == 0);
		// The type extra is read with default 0 for the menu fragment's flag but with default -1
		// below, so an intent without type gives the menu true while skipping setTypeStyle.
		switchContentMenuBottomFragment(menuBottomFragment,
				"menu_bottom_fragment");

		// set content slider gallery
		int type = b.getInt("type", -1);
		// Types 1 and 2 request the small slider; any other value, including the missing-extra -1,
		// uses the full one.
		boolean small_slider = false;
		if (type == 1 || type == 2)
			small_slider = true;
		try {
			jsonArray = new JSONArray(array);
			gallery = new SliderGalleryProfileFragment(jsonArray, position,
					small_slider, backgroundTranparent, b.getInt("uid"),
					b.getString("name", ""), sharedpreferences);
			switchContentGalleryFragment(gallery,
					"slider_gallery_profile_fragment");
		} catch (JSONException e) {

			e.printStackTrace();
		}

		// Detail post layout
		layoutDescription = (RelativeLayout) findViewById(R.id.layoutDescription);
		txtContentPost = (EditText) findViewById(R.id.txtContentPost);
		imgComment = (ImageView) findViewById(R.id.imgComment);
		imgReport = (ImageView) findViewById(R.id.imgReport);
		imgSponsor = (ImageView) findViewById(R.id.imgSponsor);
		listComment = (LinearLayout) findViewById(R.id.listComment);
		viewAllComment = (TextView) findViewById(R.id.viewAllComment);

		// Report
		frameReport = (RelativeLayout) findViewById(R.id.frameReport);
		btnReport = (Button) findViewById(R.id.btnReport);
		btnReportCancel = (Button) findViewById(R.id.btnReportCancel);

		txtMessage = (TextView) findViewById(R.id.txtMessage);
		// Button gift flower
		btnGiveFlowerFive = (ImageButton) findViewById(R.id.btnGiveFlowerFive);
		btnGiveFlowerTen = (ImageButton) findViewById(R.id.btnGiveFlowerTen);
		btnGiveFlowerTwentyFive = (ImageButton) findViewById(R.id.btnGiveFlowerTwentyFive);
		btnGiveFlowerCustom = (ImageButton) findViewById(R.id.btnGiveFlowerCustom);
		// insert flower
		insertFlowerCancel = (ImageButton) findViewById(R.id.insertFlowerCancel);
		insertFlowerSubmit = (ImageButton) findViewById(R.id.insertFlowerSubmit);
		frameInsertFlower = (RelativeLayout) findViewById(R.id.frameInsertFlower);
		frameGiveFlowerNotEnough = (FrameLayout) findViewById(R.id.frameGiveFlowerNotEnough);
		edInsertFlower = (EditText) findViewById(R.id.edInsertFlower);
		// Button for myself upload post
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		imgUpdateContentPost = (ImageView) findViewById(R.id.imgUpdateContentPost);
		// Layout delete comment
		frameDeleteComment = (RelativeLayout) findViewById(R.id.frameDeleteComment);
		btnDeleteComment = (Button) findViewById(R.id.btnDeleteComment);
		btnDeleteCommentCancel = (Button) findViewById(R.id.btnDeleteCommentCancel);

		// Pull to fresh
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
		// The pull-to-refresh wrapper hosts a plain ScrollView; annimationGiveFlower scrolls this
		// inner view, not the wrapper.
		scrollView = mPullToRefreshScrollView.getRefreshableView();

		// Scroll detail post layout
		layoutScrollView = (LinearLayout) findViewById(R.id.layoutScrollView);

		// Create broadcast receiver for chat and notification
		chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(
				txtNumberNotification, txtNotificationType);
		// Matches broadcasts whose action is CHAT; the DEFAULT category is added so intents
		// carrying that category still match.
		intentFilter = new IntentFilter("CHAT");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		// via onClick listener
		setHandleEventItems();
		// set style items
		setStyleItems();

		// Set type style
		if (type != -1)
			setTypeStyle(type);

	}

	/**
	 * Plays the slide-right transition on the way out, mirroring the slide-left entry set in
	 * onCreate; it follows super.onBackPressed, which starts the finish.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	/**
	 * Only type 3 has a style: it opens the report/actions panel at once; every other type leaves
	 * the layout as inflated.
	 */
	private void setTypeStyle(int type) {
		switch (type) {
		case 3:
			frameReport.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}

	}

	/**
	 * Sizes the flower picker and its buttons from the screen width, fits the not-enough-flowers
	 * message inside its background bitmap, pads the scroll content by the bottom menu height from
	 * the superclass, and attaches listeners that depend on ownership.
	 */
	private void setStyleItems() {
		// Set padding bottom for scroll for menu_bottom_height
		layoutScrollView.setPadding(0, 0, 0, menu_bottom_height());

		// The picker frame is a square one third of the screen wide, with left and top margins of
		// one third, so it sits in the middle column; on a 1080 px screen it is 360 x 360 at (360,
		// 360).
		frameSelectFlower.setLayoutParams(new RelativeLayout.LayoutParams(
				metrics.widthPixels / 3, metrics.widthPixels / 3));

		// Setting fresh RelativeLayout params first makes this cast succeed, since
		// RelativeLayout.LayoutParams extends MarginLayoutParams.
		MarginLayoutParams params = (MarginLayoutParams) frameSelectFlower
				.getLayoutParams();
		params.setMargins(metrics.widthPixels / 3, metrics.widthPixels / 3, 0,
				0); // substitute parameters for left, top, right, bottom
		frameSelectFlower.setLayoutParams(params);

		// The message text is limited to the not_enough_flower bitmap minus 10 dp in width and 20
		// dp in height, so it stays within that image; at density 2.0, 10 dp is 20 px.
		BitmapDrawable not_enough_flower = (BitmapDrawable) getResources()
				.getDrawable(R.drawable.not_enough_flower);
		txtMessage
				.setMaxWidth((not_enough_flower.getBitmap().getWidth() - pxFromDp(10)));
		txtMessage
				.setMaxHeight((not_enough_flower.getBitmap().getHeight() - pxFromDp(20)));

		btnGiveFlowerFive.setOnClickListener(this);
		// The existing LayoutParams object is changed in place rather than replaced, making each
		// of the four buttons a button_give_flower_width square.
		LayoutParams params3 = btnGiveFlowerFive.getLayoutParams();
		params3.width = button_give_flower_width;
		params3.height = button_give_flower_width;

		btnGiveFlowerTen.setOnClickListener(this);
		LayoutParams params4 = btnGiveFlowerTen.getLayoutParams();
		params4.width = button_give_flower_width;
		params4.height = button_give_flower_width;

		btnGiveFlowerTwentyFive.setOnClickListener(this);
		LayoutParams params5 = btnGiveFlowerTwentyFive.getLayoutParams();
		params5.width = button_give_flower_width;
		params5.height = button_give_flower_width;

		btnGiveFlowerCustom.setOnClickListener(this);
		LayoutParams params6 = btnGiveFlowerCustom.getLayoutParams();
		params6.width = button_give_flower_width;
		params6.height = button_give_flower_width;

		insertFlowerSubmit.setOnClickListener(this);
		insertFlowerCancel.setOnClickListener(this);
		backgroundTranparent.setOnClickListener(this);
		btnDeleteComment.setOnClickListener(this);
		btnDeleteCommentCancel.setOnClickListener(this);
		viewAllComment.setOnClickListener(this);

		// Owners get delete, edit and the caption edit icon; visitors get only the report button.
		if (my_post) {
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(this);
			btnEdit.setVisibility(View.VISIBLE);
			btnEdit.setOnClickListener(this);
			imgUpdateContentPost.setVisibility(View.VISIBLE);
			imgUpdateContentPost.setOnClickListener(this);
		} else {
			btnReport.setVisibility(View.VISIBLE);
			btnReport.setOnClickListener(this);
		}

		// The refresh reloads the current post's comments and image info, but onRefreshComplete is
		// called right after the request starts, so the indicator closes before the data arrives.
		mPullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						String post_id = gallery.getCurrentPost();
						refresfPage(post_id, my_post);

						mPullToRefreshScrollView.onRefreshComplete();

					}
				});

	}

	/**
	 * Listeners needed whatever the ownership: the three action icons and the cancel button of the
	 * report panel.
	 */
	private void setHandleEventItems() {
		imgComment.setOnClickListener(this);
		imgReport.setOnClickListener(this);
		imgSponsor.setOnClickListener(this);
		btnReportCancel.setOnClickListener(this);

	}

	/**
	 * Fills the custom action bar: the title is the profile name shortened with a limit of 20,
	 * settings opens SettingsActivity, and the announce button opens chats or notifications.
	 */
	private void findViewActionBar(View actionBarView) {
		TextView txtTitle = (TextView) actionBarView
				.findViewById(R.id.txtTitle);

		txtTitle.setText(StringUtils.getShortString(
				b.getString("name", ""), 20));

		ImageButton btnSetting = (ImageButton) actionBarView
				.findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent setting = new Intent(GalleryPictureProfileActivity.this,
						SettingsActivity.class);
				startActivity(setting);

			}
		});

		txtNumberNotification = (TextView) actionBarView
				.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView) actionBarView
				.findViewById(R.id.txtNotificationType);

		// Set event onclick for button announce
		ImageButton btnAnnounce = (ImageButton) actionBarView
				.findViewById(R.id.btnAnnounce);
		btnAnnounce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking always hides the counter; the type label picks the target screen, and
				// only the CHAT path clears it, so a notification label stays after the
				// notification list is opened.
				txtNumberNotification.setVisibility(View.GONE);

				if (txtNotificationType.getText().toString()
						.equals("CHAT")) {
					txtNotificationType.setText(null);
					Intent chatList = new Intent(
							GalleryPictureProfileActivity.this,
							ListChatActivity.class);
					startActivity(chatList);
				} else {
					Intent chatNotification = new Intent(
							GalleryPictureProfileActivity.this,
							ListNotificationActivity.class);
					startActivity(chatNotification);
				}
			}
		});

	}

	/**
	 * Reloads the current post's comments each time the screen returns to the foreground, e.g.
	 * after a child activity finishes without RESULT_OK; the receiver registered here is
	 * unregistered in onStop.
	 */
	@Override
	protected void onResume() {
		registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
		String post_id = gallery.getCurrentPost();
		getComment(post_id, my_post);
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Edit caption, full comment and full sponsor screens that return RESULT_OK make this
		// screen return RESULT_OK to its own caller and close with the slide-right transition; any
		// other result keeps it open.
		if (requestCode == MyProfileActivity.FLAG_ACTIVITY_FULL_COMMENT
				|| requestCode == MyProfileActivity.FLAG_ACTIVITY_EDIT_CAPTION
				|| requestCode == MyProfileActivity.FLAG_ACTIVITY_FULL_SPONSOR) {
			if (resultCode == Activity.RESULT_OK) {
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
				overridePendingTransition(R.anim.trans_right_in,
						R.anim.trans_right_out);
			}
		}

	}

	/**
	 * Same as getComment but, on success, also asks the slider to refresh the current image's
	 * info; used by pull-to-refresh.
	 */
	public void refresfPage(String post_id, boolean my_post) {
		CommentPictureRequest commentPictureRequest = new CommentPictureRequest(
				this, listComment, viewAllComment, post_id, my_post) {
			// When the request calls doMainFunction, this starts another full getComment for the
			// same post before the base behaviour runs.
			protected void doMainFunction() {
				getComment(post_id, my_post);
				super.doMainFunction();
			};

			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				setCurrentPostComment(post_id);
				gallery.updateInforImage();
				super.doSuccessFunction(json);
			}

			// Hook the request calls for a comment the user wants removed: remember its id and
			// show the confirm panel; btnDeleteComment then acts on current_comment.
			protected void deleteComment(String comment_id) {
				current_comment = comment_id;
				frameDeleteComment.setVisibility(View.VISIBLE);
			};

			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
		};
		commentPictureRequest.execute();

	}

	/**
	 * Loads the latest comments of post_id into listComment and records post_id as
	 * current_post_comment on success; called from onResume.
	 */
	public void getComment(String post_id, boolean my_post) {
		CommentPictureRequest commentPictureRequest = new CommentPictureRequest(
				this, listComment, viewAllComment, post_id, my_post) {
			protected void doMainFunction() {
				getComment(post_id, my_post);
				super.doMainFunction();
			};

			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				setCurrentPostComment(post_id);
				super.doSuccessFunction(json);
			}

			protected void deleteComment(String comment_id) {
				current_comment = comment_id;
				frameDeleteComment.setVisibility(View.VISIBLE);
			};

			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
		};
		commentPictureRequest.execute();

	}

	/**
	 * Modal dialog whose single button ends the screen with RESULT_OK; it cannot be dismissed any
	 * other way because cancelable is false.
	 */
	protected void onPostDeleted(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Error");

		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent returnIntent = new Intent();
								setResult(Activity.RESULT_OK, returnIntent);
								finish();
								overridePendingTransition(
										R.anim.trans_right_in,
										R.anim.trans_right_out);
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Identical to getComment except that its doMainFunction re-enters getOnlyComment; used to
	 * rebuild the list after a comment is deleted.
	 */
	public void getOnlyComment(String post_id, boolean my_post) {
		CommentPictureRequest commentPictureRequest = new CommentPictureRequest(
				this, listComment, viewAllComment, post_id, my_post) {
			protected void doMainFunction() {
				getOnlyComment(post_id, my_post);
				super.doMainFunction();
			};

			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				setCurrentPostComment(post_id);
				super.doSuccessFunction(json);
			}

			protected void deleteComment(String comment_id) {
				current_comment = comment_id;
				frameDeleteComment.setVisibility(View.VISIBLE);
			};

			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
		};
		commentPictureRequest.execute();

	}

	/**
	 * Like getComment but with no success override, so current_post_comment is left unchanged.
	 */
	public void reloadComment(String post_id, boolean my_post) {
		CommentPictureRequest commentPictureRequest = new CommentPictureRequest(
				this, listComment, viewAllComment, post_id, my_post) {
			protected void doMainFunction() {
				reloadComment(post_id, my_post);
				super.doMainFunction();
			};

			protected void deleteComment(String comment_id) {
				current_comment = comment_id;
				frameDeleteComment.setVisibility(View.VISIBLE);
			};

			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
		};
		commentPictureRequest.execute();

	}

	/**
	 * Switch to slider gallery fragment with no animation
	 * 
	 * @param tag
	 *            : Use for TAG
	 */
	private void switchContentGalleryFragment(Fragment fragment, String tag) {
		// Popping the whole back stack first means no earlier entries survive the switch; the only
		// caller passes a slider fragment, so addToBackStack is never reached and Back closes the
		// activity.
		FragmentManager fragmentManager = getSupportFragmentManager();
		// pop all the fragments from the back stack.
		while (fragmentManager.popBackStackImmediate()) {
		}
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			// call replace API of FragmentTransaction
			transaction.replace(R.id.contentSlider, fragment, tag);
			if (!(fragment instanceof SliderGalleryProfileFragment))
				// add the fragment to the back stack
				transaction.addToBackStack(tag);
			transaction.commit();
		}

	}

	/**
	 * Switch to Menu bottom fragment with no animation
	 * 
	 * @param tag
	 *            : Use for TAG
	 */
	private void switchContentMenuBottomFragment(Fragment fragment, String tag) {
		// Called once from onCreate with a MenuBottomFragment, so the transaction is committed
		// without a back stack entry.
		FragmentManager fragmentManager = getSupportFragmentManager();
		// pop all the fragments from the back stack.
		while (fragmentManager.popBackStackImmediate()) {
		}
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			// call replace API of FragmentTransaction
			transaction.replace(R.id.menuBottom, fragment, tag);
			if (!(fragment instanceof MenuBottomFragment))
				// add the fragment to the back stack
				transaction.addToBackStack(tag);
			transaction.commit();
		}

	}

	/**
	 * Replaces the caption text only; it does not change the description panel's visibility.
	 */
	public void setContentPost(String content) {
		txtContentPost.setText(content);
	}

	/**
	 * Shows the description panel with a 500 ms fade from transparent to opaque when it is GONE;
	 * in any other state, including INVISIBLE, it hides it at once without animation.
	 */
	public void toggleContentPost() {
		if (layoutDescription.getVisibility() == View.GONE) {
			// fade in
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			layoutDescription.startAnimation(fadeIn);
			layoutDescription.setVisibility(View.VISIBLE);
		} else {
			layoutDescription.setVisibility(View.GONE);
		}
	}

	/**
	 * Edit, sponsor and comment screens are opened for result with the current post id, so
	 * onActivityResult can close this screen when they report RESULT_OK.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgUpdateContentPost:
			Intent editCaption = new Intent(this, EditCaptionActivity.class);
			editCaption.putExtra("post_id", gallery.getCurrentPost());
			startActivityForResult(editCaption,
					MyProfileActivity.FLAG_ACTIVITY_EDIT_CAPTION);
			break;

		case R.id.imgSponsor:
			Intent fullSponsor = new Intent(this, FullSponsorPhotoActivity.class);
			fullSponsor.putExtra("post_id", gallery.getCurrentPost());
			startActivityForResult(fullSponsor,
					MyProfileActivity.FLAG_ACTIVITY_FULL_SPONSOR);
			break;
		case R.id.imgComment:
			Intent fullComment = new Intent(this, FullCommentPostActivity.class);
			fullComment.putExtra("post_id", gallery.getCurrentPost());
			fullComment.putExtra("my_post", my_post);
			startActivityForResult(fullComment,
					MyProfileActivity.FLAG_ACTIVITY_FULL_COMMENT);
			break;
		case R.id.imgReport:
			// Switches the more icon on and resets the other two icons to their normal images
			// before opening the report panel.
			imgReport.setImageResource(R.drawable.button_more);
			imgComment.setImageResource(R.drawable.button_comment_normal);
			imgSponsor.setImageResource(R.drawable.button_sponsors_normal);
			frameReport.setVisibility(View.VISIBLE);
			// Report post
			break;

		case R.id.viewAllComment:
			// View all comments reuses the comment icon's handler, opening the full comment
			// screen.
			imgComment.performClick();
			break;

		case R.id.btnDelete:
			frameReport.setVisibility(View.GONE);
			// The position is read now and captured by the confirm dialog, so the post deleted is
			// the one shown when Delete was pressed.
			deleteThisPost(gallery.getCurrentPosition());

			break;

		case R.id.btnEdit:
			frameReport.setVisibility(View.GONE);
			// The description panel is made visible and the caption edit icon clicked in code,
			// which opens EditCaptionActivity for the current post.
			layoutDescription.setVisibility(View.VISIBLE);
			imgUpdateContentPost.performClick();
			break;

		case R.id.btnReportCancel:
			frameReport.setVisibility(View.GONE);
			break;

		case R.id.btnDeleteComment:
			// Uses the id stored by the latest deleteComment hook; the confirm panel is hidden
			// when the request finishes.
			deleteThisCommentPost(gallery.getCurrentPosition(), current_comment);
			break;

		case R.id.btnDeleteCommentCancel:
			frameDeleteComment.setVisibility(View.GONE);
			break;

		case R.id.backgroundTranparent:
			hideFrameFlower();
			break;

		// Each preset button sends a fixed amount through giveFlower, which closes the picker
		// first.
		case R.id.btnGiveFlowerFive:
			giveFlower(1);
			break;
		case R.id.btnGiveFlowerTen:
			giveFlower(10);
			break;
		case R.id.btnGiveFlowerTwentyFive:
			giveFlower(100);

			break;
		case R.id.btnGiveFlowerCustom:
			// The custom button swaps the picker for the number entry panel; submit or cancel then
			// closes it through giveFlower or hideFrameFlower.
			frameSelectFlower.setVisibility(View.GONE);
			frameInsertFlower.setVisibility(View.VISIBLE);
			break;

		case R.id.insertFlowerCancel:
			hideFrameFlower();
			break;
		case R.id.insertFlowerSubmit:

			// An empty field only shows a toast; text that is not an integer or exceeds the int
			// range, e.g. 99999999999, makes parseInt throw and shows a different toast. The
			// keyboard is hidden in every case.
			if (edInsertFlower.getText().toString().length() <= 0) {
				Toast.makeText(getBaseContext(),
						"Please input number flower", Toast.LENGTH_SHORT)
						.show();
			} else {
				try {
					int numFlower = Integer.parseInt(edInsertFlower.getText()
							.toString());
					giveFlower(numFlower);
				} catch (java.lang.NumberFormatException e) {
					Toast.makeText(getBaseContext(),
							"Number flower not correct",
							Toast.LENGTH_SHORT).show();
				}
				
			}
			in.hideSoftInputFromWindow(edInsertFlower.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			break;

		default:
			break;
		}
	}

	/**
	 * Asks for confirmation; only Yes sends the delete request, and on success the screen returns
	 * RESULT_OK and slides out. The dialog cannot be dismissed by tapping outside it.
	 */
	private void deleteThisPost(final int position) {
		// prepare an alert dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Delete");

		alertDialogBuilder
				.setMessage("Are you sure you want to delete this picture ?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								String post_id = gallery.getPostId(position);
								DeletePostRequest deletePostRequest = new DeletePostRequest(
										GalleryPictureProfileActivity.this,
										post_id) {

									@Override
									protected void doMainFunction() {
										// A doMainFunction call from the request re-runs
										// deleteThisPost, which shows the confirm dialog again,
										// before the base behaviour.
										deleteThisPost(position);
										super.doMainFunction();
									}

									@Override
									protected void doSuccessFunction(
											JSONObject json)
											throws JSONException {
										Intent returnIntent = new Intent();
										setResult(Activity.RESULT_OK,
												returnIntent);
										finish();
										overridePendingTransition(
												R.anim.trans_right_in,
												R.anim.trans_right_out);
									}

								};
								deletePostRequest.execute();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Action for 'NO' Button
								dialog.cancel();

							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

	}

	/**
	 * Deletes comment_id from the post at position, then reloads only the comment list.
	 */
	private void deleteThisCommentPost(final int position,
			final String comment_id) {
		String post_id = gallery.getPostId(position);
		DeleteCommentRequest deleteCommentRequest = new DeleteCommentRequest(
				this, post_id, comment_id) {
			@Override
			protected void doMainFunction() {
				deleteThisCommentPost(position, comment_id);
				super.doMainFunction();
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				// Hides the confirm panel once the request finishes, whatever the result, before
				// the base handling.
				frameDeleteComment.setVisibility(View.GONE);
				super.onPostExecute(json);
			}

			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				// On success the list is rebuilt with getOnlyComment for the same post.
				getOnlyComment(post_id, my_post);
			}

			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
		};

		deleteCommentRequest.execute();

	}

	/**
	 * Converts dp to pixels using the display density, truncating toward zero; e.g. 20 dp at
	 * density 1.5 gives 30 px.
	 */
	public int pxFromDp(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Shows the picker and fans the four buttons out from their start position, one every 50 ms
	 * from 50 to 200 ms. With w the screen width and s the button size, the outer buttons move
	 * (w/3 - s)/2 sideways and w/3 - 5s/3 up, and the inner ones w/6 - 3s/2 sideways and w/3 - s
	 * up, mirrored left and right. For w = 1080 and s = 85 with integer division, outer offsets
	 * are (±137, -219) and inner ones (±53, -275).
	 */
	public void annimationGiveFlower() {
		frameSelectFlower.setVisibility(View.VISIBLE);
		// Scroll to top
		scrollView.fullScroll(ScrollView.FOCUS_UP);

		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerFive.setVisibility(View.VISIBLE);
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(
						"translationX", 0,
						-(((metrics.widthPixels / 3) - button_give_flower_width) / 2));
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(
						"translationY", 0,
						-((metrics.widthPixels / 3 - (button_give_flower_width * 5) / 3)));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerFive, pvhX,
						pvhY).start();
			}
		}, 50);
		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerTen.setVisibility(View.VISIBLE);
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(
						"translationX",
						0,
						-((metrics.widthPixels / 6) - ((button_give_flower_width * 3) / 2)));
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(
						"translationY", 0,
						-((metrics.widthPixels / 3) - button_give_flower_width));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTen, pvhX,
						pvhY).start();
			}
		}, 100);

		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(
						"translationX", 0,
						((metrics.widthPixels / 6) - ((button_give_flower_width * 3) / 2)));
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(
						"translationY", 0, -((metrics.widthPixels / 3)
								- button_give_flower_width));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTwentyFive,
						pvhX, pvhY).start();
			}
		}, 150);

		handler.postDelayed(new Runnable() {
			public void run() {
				btnGiveFlowerCustom.setVisibility(View.VISIBLE);
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(
						"translationX", 0,
						(((metrics.widthPixels / 3) - button_give_flower_width) / 2));
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat(
						"translationY", 0, -((metrics.widthPixels / 3)
								- (button_give_flower_width * 5) / 3));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerCustom,
						pvhX, pvhY).start();
			}
		}, 200);

	}

	/**
	 * Closes every part of the flower picker and the dimmed background, and resets the bottom
	 * menu's flower button image and counter colour to their normal state.
	 */
	private void hideFrameFlower() {
		backgroundTranparent.setVisibility(View.GONE);
		frameSelectFlower.setVisibility(View.GONE);
		frameInsertFlower.setVisibility(View.GONE);
		btnGiveFlowerFive.setVisibility(View.GONE);
		btnGiveFlowerTen.setVisibility(View.GONE);
		btnGiveFlowerTwentyFive.setVisibility(View.GONE);
		btnGiveFlowerCustom.setVisibility(View.GONE);
		menuBottomFragment.frameFlower
				.setBackgroundResource(R.drawable.button_flower_normal);
		menuBottomFragment.txtNumberFlower.setTextColor(Color.WHITE);
	}

	/**
	 * Builds the gift request from the stored access and device tokens, the amount, the receiver
	 * and the current post id, then runs it. The request is handed the not-enough panel, its
	 * message text and both flower counters to update.
	 */
	private void giveFlower(int num_flower) {
		final JSONObject jsonobj = new JSONObject();

		hideFrameFlower();

		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");

		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("num_flower", num_flower);
			// The receiver is the uid from the launch extras, not the signed-in user.
			jsonobj.put("receiver", b.getInt("uid"));
			jsonobj.put("type", "post");
			jsonobj.put("post_id", gallery.getCurrentPost());

			GiveFlowerPictureRequest giveFlowerRequest = new GiveFlowerPictureRequest(
					this, jsonobj, frameGiveFlowerNotEnough, txtMessage,
					gallery.layoutTapMessage,
					menuBottomFragment.txtNumberFlower, gallery.txtFlower,
					my_post) {

				@Override
				protected void doMainFunction() {
					// A doMainFunction call from the request sends the same gift again through
					// giveFlower before the base behaviour.
					giveFlower(num_flower);
					super.doMainFunction();
				}

				@Override
				protected void changeCurrentFlowerPost(String flower) {
					// Forwards the new flower total string to the slider so the current post shows
					// it.
					gallery.changeCurrentFlowerPost(flower);
				}

				@Override
				protected void doOnPostDeleted(String msg) {
					onPostDeleted(msg);
				}

			};
			giveFlowerRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		hideFrameFlower();
	}

	public boolean isMyPost() {
		return my_post;
	}

	@Override
	public void onStop() {
		super.onStop();
		// remove receiver
		if (chatNotificationBroadcastReceiver != null) {
			// Unregisters the receiver that onResume registered.
			unregisterReceiver(chatNotificationBroadcastReceiver);
		}
	}

	/**
	 * Returns null until a comment load for some post has succeeded.
	 */
	public String getCurrentPostComment() {
		return current_post_comment;
	}

	private void setCurrentPostComment(String post_id) {
		current_post_comment = post_id;

	}
}
