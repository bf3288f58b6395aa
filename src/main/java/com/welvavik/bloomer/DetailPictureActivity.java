/*
 * Shows one picture post, fetched by the "post_id" extra, with its caption, flower count, owner
 * avatar and a short comment list, and lets the user give flowers, add the owner as a favourite,
 * open the full comment, sponsor or caption-edit screens, and delete or report the post. Each
 * server call is an anonymous request subclass whose doMainFunction override rebuilds and
 * re-executes the same call before the base behaviour, and whose doOnPostDeleted override routes
 * to one shared error dialog that closes the screen. Loading is chained: the post request runs on
 * every resume and pull-to-refresh, and only after it succeeds is the comment request started,
 * because ownership (my_post) is known only then. The owner's uid and my_post, set by that load,
 * are shared state read later by the flower, favourite and comment actions. Most clicks go through
 * the single onClick switch, and the flower selector is shown by annimationGiveFlower and reset by
 * hideFrameFlower.
 */
package com.welvavik.bloomer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.DetailPictureReceiveFlowerListener;
import com.welvavik.bloomer.Class.PopupPicture;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.fragment.MenuBottomFragment;
import com.welvavik.bloomer.fragment.SwitchRaceFragment;
import com.welvavik.bloomer.request.AddFavouriteRequest;
import com.welvavik.bloomer.request.CommentPictureRequest;
import com.welvavik.bloomer.request.ContentPostRequest;
import com.welvavik.bloomer.request.DeleteCommentRequest;
import com.welvavik.bloomer.request.DeletePostRequest;
import com.welvavik.bloomer.request.GiveFlowerPictureRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.bloomer.utils.StringUtils;
import com.welvavik.pulltorefresh.library.PullToRefreshBase;
import com.welvavik.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailPictureActivity extends DefaultAuthActivity implements View.OnClickListener {
	Bundle bundle;
	private TextView txtContentPost,txtFlower;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private ScrollView scrollView;
	private LinearLayout layoutScrollView;
	private ImageView imgFullFrame,btnSetting,imgUpdateContentPost,imgSponsor,
	imgPhoto,imgComment,imgReport;
	private CircleImageView imgAvatar;
	private ImageButton btnGiveFlowerFive,btnGiveFlowerTen,btnGiveFlowerTwentyFive,btnGiveFlowerCustom,insertFlowerCancel,insertFlowerSubmit;
	private EditText edInsertFlower;
	private RelativeLayout frameInsertFlower,layoutMain,layoutDescription;
	private FrameLayout backgroundTranparent,frameGiveFlowerNotEnough,frameSelectFlower;
	private TextView txtTitle,txtMessage,txtThank,txtName;
	private Button btnDelete,btnEdit,btnReport,btnReportCancel,btnDeleteComment,btnDeleteCommentCancel;
	private RelativeLayout frameReport,mainContent,frameDeleteComment;
	private LinearLayout listComment,layoutTapMessage;
	private TextView txtNumberNotification,txtNotificationType,viewAllComment;
	private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;
	private IntentFilter intentFilter;
	private String access_token,device_token;
	/**
	 * my_id is the signed-in user's id from preferences, and uid is the post owner's id, which
	 * stays 0 until the post request succeeds.
	 */
	private int my_id,uid;
	/**
	 * Id of the comment picked for deletion, set by the comment list's deleteComment callback and
	 * read when the delete is confirmed.
	 */
	private String current_comment;
	private String name;
	/**
	 * True when the signed-in user owns the post; set by the post load and handed to the comment
	 * requests and the full comment screen.
	 */
	private boolean my_post;
	ImageLoader imageLoader = ImageLoader.getInstance();
	SharedPreferences sharedpreferences;
	DisplayImageOptions defaultOptions,avatarOptions;
	InputMethodManager in;
	DisplayMetrics metrics;
	MenuBottomFragment menuBottomFragment;
	/**
	 * Values of the "type" extra; TYPE_REPORT makes the report frame visible as soon as the screen
	 * opens.
	 */
	final static public int 
			TYPE_COMMENT = 1,
			TYPE_SPONSOR = 2,
			TYPE_REPORT = 3;
	
	/**
	 * Runs the staggered flower-button animations on the main thread.
	 */
	final Handler handler = new Handler();
	/**
	 * Tracks whether the caption panel opened by tapping txtName is currently shown, so the next
	 * tap hides it.
	 */
	private Boolean showDescription = false;
	/**
	 * Side length in pixels of each flower button, computed in onCreate before setStyleItems and
	 * the animations use it.
	 */
	int button_give_flower_width = 0;
	private boolean editing_caption = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_picture);
		// Slides in from the right; onBackPressed and the finishing paths use the mirrored
		// right-out transition.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		// Keeps the keyboard closed when the screen opens, although the custom flower field is
		// part of the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// One third of the screen width divided by (sqrt(13)+9)/3, about 4.2019; on a
		// 1080-pixel-wide screen that is 360 / 4.2019 = 85.68, truncated to 85 pixels.
		button_give_flower_width = (int)(metrics.widthPixels/3 / ((Math.sqrt(13)+9)/3));
		
		// The launching intent must carry extras; "post_id" from here is used by every request,
		// and "name", "type" and "report" are read below.
		bundle = getIntent().getExtras();
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_post);
		View actionBarView = getSupportActionBar().getCustomView();
		// Must run before the broadcast receiver is built below, since it assigns the notification
		// views the receiver is given.
		findViewActionBar(actionBarView);
		// Stored as a string; when no "uid" preference exists the default "0" makes my_id 0.
		my_id = Integer.parseInt(sharedpreferences.getString("uid", "0"));
		
		frameSelectFlower = (FrameLayout) findViewById(R.id.frameSelectFlower);
		backgroundTranparent = (FrameLayout) findViewById(R.id.backgroundTranparent);
		// The last argument is true only when the intent has no "type" extra or has type 0.
		menuBottomFragment = new MenuBottomFragment(backgroundTranparent,frameSelectFlower,bundle.getInt("type",0) == 0);
		switchContentMenuBottomFragment(menuBottomFragment, "menu_bottom_fragment");
		
		listComment = (LinearLayout) findViewById(R.id.listComment);
		viewAllComment = (TextView) findViewById(R.id.viewAllComment);
		
		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgFullFrame = (ImageView) findViewById(R.id.imgFullFrame);
		imgAvatar = (CircleImageView) findViewById(R.id.imgAvatar);
		imgComment = (ImageView) findViewById(R.id.imgComment);
		imgReport = (ImageView) findViewById(R.id.imgReport);
		imgSponsor = (ImageView) findViewById(R.id.imgSponsor);
		txtName = (TextView) findViewById(R.id.txtName);
		txtFlower = (TextView) findViewById(R.id.txtTime);
		frameSelectFlower = (FrameLayout) findViewById(R.id.frameSelectFlower);
		btnGiveFlowerFive = (ImageButton) findViewById(R.id.btnGiveFlowerFive);
		btnGiveFlowerTen = (ImageButton) findViewById(R.id.btnGiveFlowerTen);
		btnGiveFlowerTwentyFive = (ImageButton) findViewById(R.id.btnGiveFlowerTwentyFive);
		btnGiveFlowerCustom = (ImageButton) findViewById(R.id.btnGiveFlowerCustom);
		frameGiveFlowerNotEnough = (FrameLayout) findViewById(R.id.frameGiveFlowerNotEnough);
		txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtThank = (TextView) findViewById(R.id.txtThank);
		layoutTapMessage = (LinearLayout) findViewById(R.id.layoutTapMessage);
        
        frameInsertFlower = (RelativeLayout) findViewById(R.id.frameInsertFlower);
        insertFlowerCancel = (ImageButton) findViewById(R.id.insertFlowerCancel);
        insertFlowerSubmit = (ImageButton) findViewById(R.id.insertFlowerSubmit);
        edInsertFlower = (EditText) findViewById(R.id.edInsertFlower);
        
        frameReport = (RelativeLayout) findViewById(R.id.frameReport);
        btnReport = (Button) findViewById(R.id.btnReport);
        btnReportCancel = (Button) findViewById(R.id.btnReportCancel);
        mainContent = (RelativeLayout) findViewById(R.id.mainContent);
        txtContentPost = (TextView) findViewById(R.id.txtContentPost);
        frameDeleteComment = (RelativeLayout) findViewById(R.id.frameDeleteComment);
        btnDeleteComment = (Button) findViewById(R.id.btnDeleteComment);
        btnDeleteCommentCancel = (Button) findViewById(R.id.btnDeleteCommentCancel);
        
     // id for give flower
        btnGiveFlowerFive = (ImageButton) findViewById(R.id.btnGiveFlowerFive);
        btnGiveFlowerTen = (ImageButton) findViewById(R.id.btnGiveFlowerTen);
        btnGiveFlowerTwentyFive = (ImageButton) findViewById(R.id.btnGiveFlowerTwentyFive);
        btnGiveFlowerCustom = (ImageButton) findViewById(R.id.btnGiveFlowerCustom);
        
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutDescription = (RelativeLayout) findViewById(R.id.layoutDescription);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        imgUpdateContentPost = (ImageView) findViewById(R.id.imgUpdateContentPost);
        
        mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
		// The inner ScrollView is kept so annimationGiveFlower can scroll the content back to the
		// top.
		scrollView = mPullToRefreshScrollView.getRefreshableView();

		layoutScrollView = (LinearLayout) findViewById(R.id.layoutScrollView);
		// The receiver updates the action-bar badge views; it is registered in onResume and
		// unregistered in onStop.
		chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(txtNumberNotification, txtNotificationType);
		// Matches broadcasts with action "CHAT" in the default category.
		intentFilter = new IntentFilter("CHAT");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		setStyleItems();
		setHandleEventItems();
	}
	
	@Override
	public void onBackPressed() {
		// The right-out transition runs after super so the close animation mirrors the one set in
		// onCreate.
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
	
	private void setHandleEventItems() {
		backgroundTranparent.setOnClickListener(this);
		imgPhoto.setOnClickListener(this);
		// Lets the picture accept drags, handled by DetailPictureReceiveFlowerListener with the
		// dim background view.
		imgPhoto.setOnDragListener(new DetailPictureReceiveFlowerListener(this,backgroundTranparent));
		imgComment.setOnClickListener(this);
		imgReport.setOnClickListener(this);
        imgSponsor.setOnClickListener(this);

        btnGiveFlowerFive.setOnClickListener(this);
        btnGiveFlowerTen.setOnClickListener(this);
        btnGiveFlowerTwentyFive.setOnClickListener(this);
        btnGiveFlowerCustom.setOnClickListener(this);

        insertFlowerCancel.setOnClickListener(this);
        insertFlowerSubmit.setOnClickListener(this);

        btnReportCancel.setOnClickListener(this);
        mainContent.setOnClickListener(this);
        frameReport.setOnClickListener(this);
        btnDeleteComment.setOnClickListener(this);
        btnDeleteCommentCancel.setOnClickListener(this);
        viewAllComment.setOnClickListener(this);
        
        // The "report" extra and the TYPE_REPORT type both open the report frame on entry; either
        // is enough.
        if(bundle.getBoolean("report",false)){
        	frameReport.setVisibility(View.VISIBLE);
        }
        
        switch(bundle.getInt("type",-1)){
        case TYPE_REPORT:
        	frameReport.setVisibility(View.VISIBLE);
        	break;
        }
        
        txtName.setOnClickListener(this);
        layoutTapMessage.setOnClickListener(this);
        // getContentPost only starts an asynchronous request, so the refresh indicator is closed
        // right away rather than when the new data arrives.
        mPullToRefreshScrollView.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getContentPost();
				mPullToRefreshScrollView.onRefreshComplete();
			}
		});
	}
	
	private void setStyleItems() {
		// Bottom padding of menu_bottom_height() pixels keeps the end of the scroll content clear
		// by that amount.
		layoutScrollView.setPadding(0, 0, 0,menu_bottom_height());
		// The selector is a square one third of the screen wide, offset by one third left and top;
		// on a 1080-pixel screen that is 360x360 at (360, 360), the centre of the square photo
		// sized below.
		frameSelectFlower.setLayoutParams(new RelativeLayout.LayoutParams(metrics.widthPixels/3, metrics.widthPixels/3));
    	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameSelectFlower.getLayoutParams();
        params.setMargins(metrics.widthPixels/3, metrics.widthPixels/3, 0, 0);
        frameSelectFlower.setLayoutParams(params);
        
		// The photo and its overlay frame are square, as wide as the screen.
		imgPhoto.getLayoutParams().width = metrics.widthPixels;
		imgPhoto.getLayoutParams().height = metrics.widthPixels;
		
		imgFullFrame.getLayoutParams().width = metrics.widthPixels;
		imgFullFrame.getLayoutParams().height = metrics.widthPixels;
		
		// The message text is limited to the not-enough-flower image size minus 10dp wide and 20dp
		// high, so it stays inside that image.
		BitmapDrawable not_enough_flower = (BitmapDrawable)getResources().getDrawable(R.drawable.not_enough_flower);  
		txtMessage.setMaxWidth(not_enough_flower.getBitmap().getWidth()-pxFromDp(10));
		txtMessage.setMaxHeight(not_enough_flower.getBitmap().getHeight()-pxFromDp(20));
		
		// Both option sets cache on disk and in memory and decode to RGB_565 bitmaps.
		defaultOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisk(true).cacheInMemory(true).build();
		avatarOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheOnDisk(true).cacheInMemory(true).build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		// Initialises the shared ImageLoader singleton with defaultOptions before any displayImage
		// call in the post load.
		imageLoader.init(config);
		
		btnGiveFlowerFive.setOnClickListener(this);
        // All four flower buttons are made square at the computed button width;
        // annimationGiveFlower's offsets assume this size.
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
    	
        insertFlowerSubmit.setOnClickListener(this);
        insertFlowerCancel.setOnClickListener(this);
        imgAvatar.setOnClickListener(this);
	}

	private void findViewActionBar(View actionBarView) {
		txtTitle = (TextView)actionBarView.findViewById(R.id.txtTitle);
		// A name that is the literal text "null" leaves the title unchanged; any other name is cut
		// to 20 characters by getShortString.
		if(!bundle.getString("name","").equals("null")){
			txtTitle.setText(StringUtils.getShortString(bundle.getString("name",""),20));
		}
		btnSetting = (ImageButton)actionBarView.findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent setting = new Intent(DetailPictureActivity.this, SettingsActivity.class);
				startActivity(setting);
			}
		});
		
		txtNumberNotification = (TextView)actionBarView.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView)actionBarView.findViewById(R.id.txtNotificationType);
		ImageButton btnAnnounce = (ImageButton)actionBarView.findViewById(R.id.btnAnnounce);
		// Hides the badge, then opens the chat list when the last notification type was "CHAT"
		// (clearing that type), or the notification list otherwise.
		btnAnnounce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtNumberNotification.setVisibility(View.GONE);
				if(txtNotificationType.getText().toString().equals("CHAT")){
					txtNotificationType.setText(null);
					Intent listChat = new Intent(DetailPictureActivity.this, ListChatActivity.class);
					startActivity(listChat);
				} else {
					Intent listNotification = new Intent(DetailPictureActivity.this, ListNotificationActivity.class);
					startActivity(listNotification);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		// The receiver is registered and the post is reloaded on every resume, so returning from
		// another screen refreshes the content.
		registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
		getContentPost();
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the full comment, caption edit or full sponsor screen returns RESULT_OK, this
		// screen passes RESULT_OK to its own caller and closes; other results are ignored.
		if(
				( 
					requestCode == MyProfileActivity.FLAG_ACTIVITY_FULL_COMMENT
					|| requestCode == MyProfileActivity.FLAG_ACTIVITY_EDIT_CAPTION
					|| requestCode == MyProfileActivity.FLAG_ACTIVITY_FULL_SPONSOR
				)
				&& resultCode == RESULT_OK) {
			Intent returnIntent = new Intent();
			setResult(RESULT_OK,returnIntent);
			finish();
			overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		}
	}

	private void getContentPost(){
		// Loads the post; on success it sets ownership controls and content, then chains the
		// comment load.
		ContentPostRequest contentPostRequest = new ContentPostRequest(this,bundle.getString("post_id")) {
			@Override
			protected void doMainFunction() {
				getContentPost();
				super.doMainFunction();
			}
			
			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				JSONObject post = json.getJSONObject("post");
				JSONObject account = post.getJSONObject("account");
				// Owners get delete, edit and the caption-edit icon; everyone else gets the report
				// button. Each branch sets my_post before the comment load reads it.
				if(my_id == account.getInt("uid")){
					my_post = true;
					btnDelete.setVisibility(View.VISIBLE);
					btnDelete.setOnClickListener(DetailPictureActivity.this);
					
					btnEdit.setVisibility(View.VISIBLE);
					btnEdit.setOnClickListener(DetailPictureActivity.this);
					
					imgUpdateContentPost.setVisibility(View.VISIBLE);
					imgUpdateContentPost.setOnClickListener(DetailPictureActivity.this);
				} else {
					btnReport.setVisibility(View.VISIBLE);
					btnReport.setOnClickListener(DetailPictureActivity.this);
					my_post = false;
				}
				
				// Stored for the avatar click, giveFlower's receiver and addFavorite; it replaces
				// the 0 default.
				uid = account.getInt("uid");
				name = account.getString("screen_name");
				txtTitle.setText(StringUtils.getShortString(name,20));
				// The flower count arrives as an int and is turned into a string, so
				// setContentPost always gets a non-null count here.
				setContentPost(post.getString("content_post"),String.valueOf(post.getInt("num_flower")));
				imageLoader.displayImage(post.getString("photo"), imgPhoto, defaultOptions);
				imageLoader.displayImage(post.getJSONObject("account").getString("avatar"),imgAvatar,avatarOptions);
				
				super.doSuccessFunction(json);
			}
			
			@Override
			protected void doAfterSuccessFunction() {
				// Comments load only after the post succeeds, because CommentPictureRequest is
				// given my_post at construction and it is not set before this point.
				getComment();
				super.doAfterSuccessFunction();
			}
			
			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
			
		};
		
		contentPostRequest.execute();
	}

	/**
	 * Fills listComment and viewAllComment for the post, passing my_post; its retry rebuilds this
	 * same request.
	 */
	private void getComment(){
		CommentPictureRequest commentPictureRequest = new CommentPictureRequest(this, listComment,viewAllComment, bundle.getString("post_id"),my_post) {
			@Override
			protected void doMainFunction() {
				getComment();
				super.doMainFunction();
			}
			@Override
			protected void deleteComment(String comment_id) {
				current_comment = comment_id;
				frameDeleteComment.setVisibility(View.VISIBLE);
			}
			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
		};
		commentPictureRequest.execute();
		
	}

	/**
	 * Same comment request as getComment, but its retry calls this method; used to reload comments
	 * after a deletion without refetching the post.
	 */
	private void getOnlyComment(){
		CommentPictureRequest commentPictureRequest = new CommentPictureRequest(this, listComment,viewAllComment, bundle.getString("post_id"),my_post) {
			@Override
			protected void doMainFunction() {
				getOnlyComment();
				super.doMainFunction();
			}
			@Override
			protected void deleteComment(String comment_id) {
				current_comment = comment_id;
				frameDeleteComment.setVisibility(View.VISIBLE);
			}
			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
			
		};
		commentPictureRequest.execute();
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches every click registered with this activity by view id.
		switch (v.getId()) { 
		case R.id.imgPhoto:
			PopupPicture popupPicture = new PopupPicture(this,imgPhoto);
			popupPicture.showPopup();
			break;
		case R.id.layoutTapMessage:
			addFavorite();
			break;
		case R.id.imgAvatar:
			// uid stays 0 until the post has loaded, and then there is no owner to open yet.
			if(uid != 0){
				Intent modelProfile = new Intent(this, OtherProfileActivity.class);
				modelProfile.putExtra("uid", uid);
				modelProfile.putExtra("name",name);
				startActivity(modelProfile);
			}
			break;
		case R.id.txtName:
			// Shows the caption panel with a 500 ms fade-in, or hides it at once on the next tap.
			if (!showDescription) {
			layoutDescription.setVisibility(View.VISIBLE);
			
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(500);
			layoutDescription.startAnimation(fadeIn);
			showDescription = true;
			} else {
				layoutDescription.setVisibility(View.GONE);
				showDescription = false;
			}
		break;
		case R.id.imgUpdateContentPost:
			Intent editCaption = new Intent(this, EditCaptionActivity.class);
			editCaption.putExtra("post_id", bundle.getString("post_id"));
			startActivityForResult(editCaption, MyProfileActivity.FLAG_ACTIVITY_EDIT_CAPTION);
		break;
		case R.id.imgSponsor:
			Intent fullSponsor = new Intent(this, FullSponsorPhotoActivity.class);
			fullSponsor.putExtra("post_id", bundle.getString("post_id"));
			startActivityForResult(fullSponsor, MyProfileActivity.FLAG_ACTIVITY_FULL_SPONSOR);
		break;
		case R.id.imgComment:
			Intent fullComment = new Intent(this, FullCommentPostActivity.class);
			fullComment.putExtra("post_id",bundle.getString("post_id"));
			fullComment.putExtra("my_post",my_post);
			startActivityForResult(fullComment,MyProfileActivity.FLAG_ACTIVITY_FULL_COMMENT);
		break;
		// Resets the three toolbar icons to their normal images and opens the action frame holding
		// delete, edit or report.
		case R.id.imgReport:
			imgReport.setImageResource(R.drawable.button_more);
			imgComment.setImageResource(R.drawable.button_comment_normal);
			imgSponsor.setImageResource(R.drawable.button_sponsors_normal);
			frameReport.setVisibility(View.VISIBLE);
			break;

		// Forwards to the comment icon, opening the full comment screen for a result.
		case R.id.viewAllComment:
			imgComment.performClick();
		break;
		case R.id.btnDelete:
			frameReport.setVisibility(View.GONE);
			deleteThisPost();
			break;
		// Opens the caption panel and then the caption editor by clicking the hidden-or-shown edit
		// icon.
		case R.id.btnEdit:
			frameReport.setVisibility(View.GONE);
			layoutDescription.setVisibility(View.VISIBLE);
			imgUpdateContentPost.performClick();
        	break;
		case R.id.btnReportCancel:
            frameReport.setVisibility(View.GONE);
            break;
		// Deletes the comment stored in current_comment; the frame is hidden when that request
		// finishes.
		case R.id.btnDeleteComment:
			deleteThisCommentPost();
			break;
		case R.id.btnDeleteCommentCancel:
			frameDeleteComment.setVisibility(View.GONE);
			break;
		// Tapping the dimmed background closes the whole flower selector.
		case R.id.backgroundTranparent:
			hideFrameFlower();
			break;
		// Each preset button sends its own fixed count: 1, 10 and 100 flowers respectively.
		case R.id.btnGiveFlowerFive:
			giveFlower(1);
			break;
		case R.id.btnGiveFlowerTen:
			giveFlower(10);
			break;
		case R.id.btnGiveFlowerTwentyFive:
			giveFlower(100);
			break;
		// Swaps the selector for the manual entry frame.
		case R.id.btnGiveFlowerCustom:
			frameSelectFlower.setVisibility(View.GONE);
			frameInsertFlower.setVisibility(View.VISIBLE);
			break;
		case R.id.insertFlowerCancel:
			hideFrameFlower();
			break;
		case R.id.insertFlowerSubmit:
        	// An empty field shows a toast; text Integer.parseInt rejects, including values beyond
        	// int range, shows another. Any parsed value, zero or negative included, goes to
        	// giveFlower unchanged.
        	if (edInsertFlower.getText().toString().length() <= 0) {
        		Toast.makeText(getBaseContext(), "Please input number flower", Toast.LENGTH_SHORT).show();
        	} else {
        		try {
        			int numFlower = Integer.parseInt(edInsertFlower.getText().toString());
        			giveFlower(numFlower);
        		} catch (NumberFormatException e) {
    				Toast.makeText(getBaseContext(), "Number flower not correct", Toast.LENGTH_SHORT).show();
    			}
			}
        	// The keyboard is hidden on every submit, whether or not a request was sent.
        	in.hideSoftInputFromWindow(edInsertFlower.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		default:
			break;
		} 
	}
	
	/**
	 * Deletes current_comment from the post and reloads the list on success.
	 */
	private void deleteThisCommentPost() {
		DeleteCommentRequest deleteCommentRequest = new DeleteCommentRequest(this,bundle.getString("post_id"),current_comment) {
			@Override
			protected void doMainFunction() {
				deleteThisCommentPost();
				super.doMainFunction();
			}
			@Override
			protected void onPostExecute(JSONObject json) {
				frameDeleteComment.setVisibility(View.GONE);
				super.onPostExecute(json);
			}
			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				getOnlyComment();
			}
			
			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
			
		};
		deleteCommentRequest.execute();
	}
	
	/**
	 * Asks for confirmation in a dialog that cannot be dismissed by back or outside tap; "Yes"
	 * sends the delete.
	 */
	private void deleteThisPost() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Delete");
		alertDialogBuilder
			.setMessage("Are you sure you want to delete this picture ?")
			.setCancelable(false)
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					DeletePostRequest deletePostRequest = new DeletePostRequest(DetailPictureActivity.this, bundle.getString("post_id")) {
						@Override
						protected void doMainFunction() {
							deleteThisPost();
							super.doMainFunction();
						}
						@Override
						protected void doSuccessFunction(JSONObject json)
								throws JSONException {
							// After deletion the caller gets RESULT_OK and this screen closes with
							// the right-out transition.
							Intent returnIntent = new Intent();
							setResult(RESULT_OK,returnIntent);
							finish();
							overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
						}
						@Override
						protected void doOnPostDeleted(String msg) {
							onPostDeleted(msg);
						}
						
					};
					deletePostRequest.execute();
				}
			})
			.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Adds the post owner to favourites with the stored tokens; the tap prompt is hidden first so
	 * it cannot be pressed twice.
	 */
	private void addFavorite() {
		layoutTapMessage.setVisibility(View.GONE);
		JSONObject jsonobj = new JSONObject();
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			// uid is the post owner's id, 0 if the post has not loaded yet.
			jsonobj.put("uid", uid);
			AddFavouriteRequest addFavoriteRequest = new AddFavouriteRequest(this, jsonobj) {
				@Override
				protected void doMainFunction() {
					addFavorite();
					super.doMainFunction();
				}
			};
			addFavoriteRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * num_flower is final because the retry override calls giveFlower again with the same count.
	 */
	private void giveFlower(final int num_flower){
		JSONObject jsonobj = new JSONObject();
		// Closing the selector before the request and again afterwards leaves it hidden on every
		// path, including a JSONException.
		hideFrameFlower();
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		try {
			
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("num_flower", num_flower);
			// The receiver is the post owner; the type "post" plus post_id tie the flowers to this
			// picture.
			jsonobj.put("receiver", uid);
			jsonobj.put("type", "post");
			jsonobj.put("post_id",bundle.getString("post_id"));
			// The request is handed the not-enough frame, its message text, the favourite prompt,
			// the bottom-menu flower counter and this post's counter, together with my_post.
			GiveFlowerPictureRequest giveFlowerRequest = new GiveFlowerPictureRequest(
					this, jsonobj, frameGiveFlowerNotEnough, txtMessage,layoutTapMessage, menuBottomFragment.txtNumberFlower, txtFlower,my_post) {
				@Override
				protected void doMainFunction() {
					giveFlower(num_flower);
					super.doMainFunction();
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
	
	/**
	 * Sets the full caption and a one-line preview in txtName, and updates the flower count when
	 * one is given.
	 */
	public void setContentPost(String content_post,String num_flower) {
		txtContentPost.setText(content_post);
		// Newlines become spaces so the preview stays on one line; e.g. a 45-character caption
		// becomes its getShortString(s, 30) form plus " |See more".
		String s = content_post.replace("\n", " ");
		if(s.length() <= 30){
			txtName.setText(s);
		}
		else {
			txtName.setText(StringUtils.getShortString(s,30) + " |See more");
		}
		// An empty caption hides the preview entirely.
		if(s.length() <= 0) {
			txtName.setVisibility(View.GONE);
		}
		else {
			txtName.setVisibility(View.VISIBLE);
		}
		
		// A null count leaves the currently shown number unchanged.
		if(num_flower != null){
			txtFlower.setText(num_flower);
		}
	}
	
	/**
	 * Shows the selector, scrolls to the top so it is visible over the photo, then fans the four
	 * buttons out one by one at 50, 100, 150 and 200 ms.
	 */
	public void annimationGiveFlower(){
		frameSelectFlower.setVisibility(View.VISIBLE);
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnGiveFlowerFive.setVisibility(View.VISIBLE);
				// On a 1080-pixel screen with 85-pixel buttons: X = -(360 - 85) / 2 = -137 and Y =
				// -(360 - 425 / 3) = -(360 - 141) = -219; the next two buttons go to (-53, -275)
				// and (53, -275), and the last to (137, -219), forming an arc above the centre.
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f, -(metrics.widthPixels/3-button_give_flower_width)/2);
				PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f,  -(metrics.widthPixels/3-(button_give_flower_width*5)/3));
				ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerFive,pvhX,pvhY).start(); 
			}
		}, 50);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnGiveFlowerTen.setVisibility(View.VISIBLE);
		        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat( "translationX", 0f, -(metrics.widthPixels/6-(button_give_flower_width*3)/2));
		        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f,  -(metrics.widthPixels/3-button_give_flower_width));
		        ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTen,pvhX,pvhY).start();
			}
		}, 100);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
		        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat( "translationX", 0f,metrics.widthPixels/6-(button_give_flower_width*3)/2);
		        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat( "translationY", 0f,  -(metrics.widthPixels/3-button_give_flower_width));
		        ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTwentyFive,pvhX,pvhY).start();
			}
		}, 150);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnGiveFlowerCustom.setVisibility(View.VISIBLE);
		        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat( "translationX", 0f, (metrics.widthPixels/3-button_give_flower_width)/2);
		        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f,  -(metrics.widthPixels/3-(button_give_flower_width*5)/3));
		        ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerCustom,pvhX,pvhY).start();
			}
		}, 200);
	}
	
	/**
	 * Hides every part of the selector and the entry frame, and restores the bottom menu's flower
	 * button look; used on cancel, background tap and around each flower request.
	 */
	private void hideFrameFlower() {
		backgroundTranparent.setVisibility(View.GONE);
		frameSelectFlower.setVisibility(View.GONE);
		frameInsertFlower.setVisibility(View.GONE);
		btnGiveFlowerFive.setVisibility(View.GONE);
		btnGiveFlowerTen.setVisibility(View.GONE);
		btnGiveFlowerTwentyFive.setVisibility(View.GONE);
		btnGiveFlowerCustom.setVisibility(View.GONE);
		// Writes to fields of the bottom menu fragment, so menuBottomFragment must already be
		// created, which onCreate does.
		menuBottomFragment.frameFlower.setBackgroundResource(R.drawable.button_flower_normal);
		menuBottomFragment.txtNumberFlower.setTextColor(Color.WHITE);
	}
	
	/**
	 * Puts the given fragment into the menuBottom container under the tag.
	 */
	private void switchContentMenuBottomFragment(Fragment fragment,final String tag) {
		FragmentManager fragmentManager =  getSupportFragmentManager(); 
		while(fragmentManager.popBackStackImmediate());
    	if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.menuBottom,fragment,tag);
            // Every fragment except a SwitchRaceFragment is also added to the back stack under its
            // tag.
            if (!(fragment instanceof SwitchRaceFragment)) {
                transaction.addToBackStack(tag);                 
            }
            transaction.commit();
        }
    }
	
	/**
	 * Converts dp to pixels by screen density, truncated; at density 3, 10dp is 30 px.
	 */
	public int pxFromDp(float dp) {
	    return (int) (dp * getResources().getDisplayMetrics().density);
	}

	@Override
    public void onStop() {
    	super.onStop();
    	if(chatNotificationBroadcastReceiver != null) {
	    	unregisterReceiver(chatNotificationBroadcastReceiver);
    	}
    }
	
	/**
	 * Shared handler for every request's doOnPostDeleted: shows the server message in a dialog
	 * that cannot be dismissed, and its only button returns RESULT_OK to the caller and closes the
	 * screen.
	 */
	protected void onPostDeleted(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Error");
		alertDialogBuilder
			.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					Intent returnIntent = new Intent();
					setResult(RESULT_OK,returnIntent);
					finish();
					overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
}
