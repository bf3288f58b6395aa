/*
 * Shows the signed-in user's own profile: a slider fragment at the top, a bottom menu fragment,
 * and four switchable sections (images, sponsors, favorites and achievements). The image section
 * pages through the user's posts by last post id; each page is appended to one shared arrayFace
 * list that backs both the grid and the list adapter. The update_loading and endListImage flags
 * stop overlapping or pointless page requests. The other sections load through their own request
 * subclasses, and every request subclass overrides doMainFunction to send the same call again.
 * Flower giving fans out four buttons over a dimmed background, sends the chosen count to the
 * receiver and post held in three text views, then closes the overlay.
 */
package com.welvavik.bloomer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListFacesProfileAdapter;
import com.welvavik.bloomer.adapter.ThumbFacesProfileAdapter;
import com.welvavik.bloomer.fragment.MenuBottomFragment;
import com.welvavik.bloomer.fragment.SliderMyProfileFragment;
import com.welvavik.bloomer.fragment.SwitchRaceFragment;
import com.welvavik.bloomer.request.ArchieveProfileRequest;
import com.welvavik.bloomer.request.FavoriteProfileRequest;
import com.welvavik.bloomer.request.ListImageProfileRequest;
import com.welvavik.bloomer.request.MyProfileListGiveFlowerRequest;
import com.welvavik.bloomer.request.SponsorProfileRequest;
import com.welvavik.bloomer.request.UpdateBannerequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.bloomer.utils.Helper;
import com.welvavik.pulltorefresh.library.PullToRefreshBase;
import com.welvavik.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.welvavik.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the shared click listener for most of its views; onClick dispatches on the view
 * id.
 */
@SuppressLint("ResourceAsColor")
public class MyProfileActivity extends DefaultAuthActivity implements OnClickListener{
	/**
	 * Request codes for startActivityForResult. onActivityResult acts on codes 1 to 5: banner
	 * results update the banner, and codes 2 to 5 reload the image list.
	 */
	public static int FLAG_ACTIVITY_CHOOSE_BANNER = 1;
	public static int FLAG_ACTIVITY_GALLERY 	  = 2;
	public static int FLAG_ACTIVITY_UPLOAD_IMAGE  = 3;
	public static int FLAG_ACTIVITY_FULL_COMMENT  = 4;
	public static int FLAG_ACTIVITY_FULL_SPONSOR  = 5;
	public static int FLAG_ACTIVITY_EDIT_CAPTION  = 6;
	
	/**
	 * Values of the "type" extra that uploadImage sends to UploadImageActivity: 1 for the camera
	 * entry, 0 for the gallery entry.
	 */
	public static int FLAG_ACTIVITY_UPLOAD_IMAGE_FILE 		 = 0;
	public static int FLAG_ACTIVITY_UPLOAD_IMAGE_TAKE_PICTURE = 1;
	
	private ImageButton btnGiveFlowerFive;
	private ImageButton btnGiveFlowerTen;
	private ImageButton btnGiveFlowerTwentyFive;
	private ImageButton btnGiveFlowerCustom;
	private ImageButton insertFlowerSubmit;
	private ImageButton insertFlowerCancel;
	private ImageButton btnGridView;
	private ImageView btnSetting;
	
	private TextView txtBtnGridView;
	private TextView txtUploadPicture;
	private TextView activeRace;
	private TextView closedRace;
	private TextView txtNumberNotification;
	private TextView txtNotificationType;
	private TextView activeRaceTop;
	private TextView closedRaceTop;
	private TextView loadMoreAchievement;
	
	private TableLayout actionTop;
	
	private FrameLayout backgroundTranparent;
	private FrameLayout frameSelectFlower;
	private FrameLayout frameGiveFlowerNotEnough;
	private RelativeLayout frameInsertFlower;
	
	private GridView gridView;
	private ListView listView;
	
	private ThumbFacesProfileAdapter thumbFaceAdapter;
	private ListFacesProfileAdapter listFaceAdapter;
	
	/**
	 * giveFlower reads the gift target from these three views. An index of "-1" means a gift to
	 * the user rather than to a post. The same views are also handed to the slider fragment.
	 */
	private TextView txtGiveFlowerIndex;
	private TextView txtGiveFlowerReceiver;
	private TextView txtGiveFlowerPost;
	
	private LinearLayout contentRaceArchieveActive;
	private LinearLayout contentRaceArchieveClosed;
	private LinearLayout contentListImage;
	private LinearLayout contentRaceSponsor;
	private LinearLayout contentRaceFavorite;
	private LinearLayout contentRaceArchieve;
	private LinearLayout contentSlider;
	private LinearLayout switchArchieve;
	private LinearLayout tabAction;
	private LinearLayout layoutMain;
	
	private ImageButton btnUploadPicture;
	private ImageView imgGallery;
	private ImageView imgFavorite;
	private ImageView imgSponsor;
	private ImageView imgAchievement;
	/**
	 * Sent with every archive request; only hRankArchieveClosed(String) changes it.
	 */
	private String hRankArchieveClosed 		= "";
	/**
	 * True while an image-list request is in flight, so neither updateContentListImage nor
	 * loadMorePost starts a second one. updateList clears it, and so does each doMainFunction
	 * resend.
	 */
	private Boolean update_loading 			= false;	
	/**
	 * Set when a page comes back empty. It is cleared only when updateList starts filling an empty
	 * list.
	 */
	private boolean endListImage 			= false;
	
	private ScrollView scroll;
	private String access_token;
	private String device_token;
	
	private PullToRefreshScrollView mPullRefreshScrollView;
	private IntentFilter intentFilter;

	private AlertDialog dialog;
	private Fragment contentFragment;
	DisplayMetrics metrics;
	SharedPreferences sharedpreferences;
	SliderMyProfileFragment sliderFragment;
	MenuBottomFragment menuBottomFragment;
	LoadingDialog loading;
	
	private ArrayList<Face> arrayFace;
	private EditText edInsertFlower;
	private TextView txtMessage;
	private TextView txtThank;
	InputMethodManager in ;
	final Handler handler = new Handler();
	int current_state = 1;
	/**
	 * refreshPage sets this and updateContent clears it.
	 */
	private boolean refreshing = false;
	/**
	 * Tell whether each section has been loaded. onClick fetches a section only while its flag is
	 * false, and the matching set... method changes the flag.
	 */
	private boolean get_sponsor = false;
	private boolean get_favorite = false;
	private boolean get_archieve = false;
	/**
	 * Side of each square flower button in pixels, computed once in onCreate.
	 */
	int button_give_flower_width = 0;
	
	/**
	 * Sent with archive requests; setGender changes it.
	 */
	private int gender = 0;

	private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;
	/**
	 * Text colour of the selected race tab. The unselected tab is black.
	 */
	int color_active_race= Color.parseColor("#5592CB");

	
	/**
	 * Setup runs in this order: action bar views, layout views, the two fragments, the adapters,
	 * the notification receiver, then listeners. setHandleEventItems dereferences views from every
	 * earlier step.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// One third of the screen width divided by (sqrt(13)+9)/3 ≈ 4.202. For a 1080 px wide
		// screen: 1080/3 = 360, and 360/4.202 ≈ 85.7, truncated to 85 px.
		button_give_flower_width = (int) ((metrics.widthPixels/3)/((Math.sqrt(13)+9)/3));
		in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_my_profile);
		View actionBarView = getSupportActionBar().getCustomView();
		
		findViewActionBar(actionBarView);

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		
		frameSelectFlower 	 = (FrameLayout)findViewById(R.id.frameSelectFlower);
		// Makes the flower picker a square one third of the screen wide. It stays hidden until a
		// flower selection opens it.
		frameSelectFlower.getLayoutParams().height = metrics.widthPixels/3;
		frameSelectFlower.getLayoutParams().width = metrics.widthPixels/3;
		frameSelectFlower.setVisibility(View.INVISIBLE);
		
		backgroundTranparent = (FrameLayout)findViewById(R.id.backgroundTranparent);
		contentRaceFavorite	 = (LinearLayout)findViewById(R.id.content_race_favorite);
		contentSlider		 = (LinearLayout)findViewById(R.id.contentSlider);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll);
		// The inner ScrollView. The scroll listener, loadMorePost and every smoothScrollTo use it,
		// not the pull-to-refresh wrapper.
		scroll				 = mPullRefreshScrollView.getRefreshableView();
		contentRaceSponsor   = (LinearLayout)findViewById(R.id.content_race_sponsor);
		contentRaceArchieve  = (LinearLayout)findViewById(R.id.content_race_archieve);
		contentRaceArchieveActive  		= (LinearLayout)findViewById(R.id.content_race_archieve_active);
		contentRaceArchieveClosed   	= (LinearLayout)findViewById(R.id.content_race_archieve_closed);
		
		loadMoreAchievement	= (TextView)findViewById(R.id.loadMoreAchievement);
		activeRace			= (TextView)findViewById(R.id.activeRace);
		closedRace			= (TextView)findViewById(R.id.closedRace);
		switchArchieve		= (LinearLayout)findViewById(R.id.switchArchieve);
		activeRaceTop		= (TextView)findViewById(R.id.activeRaceTop);
		closedRaceTop		= (TextView)findViewById(R.id.closedRaceTop);
		layoutMain			= (LinearLayout)findViewById(R.id.layoutMain);
		layoutMain.setPadding(0, 0, 0, menu_bottom_height());
		
		tabAction			 = (LinearLayout)findViewById(R.id.tabAction);
		gridView			 = (GridView)findViewById(R.id.gridView);
		listView			 = (ListView)findViewById(R.id.listView);
		btnGridView 		 = (ImageButton)findViewById(R.id.btnGridView);
		txtBtnGridView 		 = (TextView)findViewById(R.id.txtBtnGridView);
		txtUploadPicture 	 = (TextView)findViewById(R.id.txtUploadPicture);
		contentListImage 	 = (LinearLayout)findViewById(R.id.content_list_image);
		loading 			 = new LoadingDialog(this);
		// Both adapters below are built over this same list, so clearing or appending to it
		// changes the grid and the list together.
		arrayFace			 = new ArrayList<Face>();
		
		imgSponsor	     = (ImageView)findViewById(R.id.imgSponsor);
		imgSponsor.setOnClickListener(this);
		imgFavorite		 = (ImageView)findViewById(R.id.imgFavorite);
		imgFavorite.setOnClickListener(this);
		imgAchievement	 = (ImageView)findViewById(R.id.imgAchievement);
		imgAchievement.setOnClickListener(this);
		imgGallery		 = (ImageView)findViewById(R.id.imgGallery);
		imgGallery.setOnClickListener(this);

		txtGiveFlowerReceiver = (TextView)findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerIndex 	  = (TextView)findViewById(R.id.txtGiveFlowerIndex);
		txtGiveFlowerPost	  = (TextView)findViewById(R.id.txtGiveFlowerPost);
		
		// The uid is parsed from preferences with "0" as its default. A stored value that is not
		// an integer makes parseInt throw here.
		sliderFragment = new SliderMyProfileFragment(contentRaceSponsor, contentRaceFavorite, contentListImage, contentRaceArchieve, tabAction, imgGallery, imgFavorite, imgSponsor, imgAchievement, frameSelectFlower, scroll, txtGiveFlowerIndex, txtGiveFlowerReceiver, txtGiveFlowerPost, backgroundTranparent, Integer.parseInt(sharedpreferences.getString("uid", "0")), sharedpreferences.getString("screen_name", ""));
		// switchContent first empties the back stack. It does not add the slider to the back
		// stack.
		switchContent(sliderFragment, "slider_my_profile_fragment");	

		menuBottomFragment = new MenuBottomFragment(backgroundTranparent, frameSelectFlower);
		switchContentMenuBottomFragment(menuBottomFragment, "menu_bottom_fragment");
		// GridView
		thumbFaceAdapter = new ThumbFacesProfileAdapter(this, R.layout.item_thumb_face, arrayFace, frameSelectFlower, gridView, scroll, backgroundTranparent); 
		gridView.setAdapter(thumbFaceAdapter);
		
		// ListView
		listFaceAdapter = new ListFacesProfileAdapter(this, R.layout.item_list_face_profile, arrayFace, frameSelectFlower, listView, gridView, scroll, contentSlider, backgroundTranparent, sharedpreferences.getString("uid", "0"), metrics); 
		listView.setAdapter(listFaceAdapter);
		
		frameInsertFlower			= (RelativeLayout)findViewById(R.id.frameInsertFlower);
		btnGiveFlowerFive	 		= (ImageButton)findViewById(R.id.btnGiveFlowerFive);
		btnGiveFlowerTen			= (ImageButton)findViewById(R.id.btnGiveFlowerTen);
		btnGiveFlowerTwentyFive		= (ImageButton)findViewById(R.id.btnGiveFlowerTwentyFive);
		btnGiveFlowerCustom			= (ImageButton)findViewById(R.id.btnGiveFlowerCustom);
		txtGiveFlowerReceiver		= (TextView)findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerPost			= (TextView)findViewById(R.id.txtGiveFlowerPost);
		txtGiveFlowerIndex			= (TextView)findViewById(R.id.txtGiveFlowerIndex);
		frameGiveFlowerNotEnough	= (FrameLayout)findViewById(R.id.frameGiveFlowerNotEnough);
		txtMessage					= (TextView)findViewById(R.id.txtMessage);
		txtThank					= (TextView)findViewById(R.id.txtThank);
		
		edInsertFlower 		 = (EditText)findViewById(R.id.edInsertFlower);
		insertFlowerCancel	 = (ImageButton)findViewById(R.id.insertFlowerCancel);
		insertFlowerSubmit	 = (ImageButton)findViewById(R.id.insertFlowerSubmit);
		btnUploadPicture 	 = (ImageButton)findViewById(R.id.btnUploadPicture);
		actionTop			 = (TableLayout)findViewById(R.id.actionTop);
		
		// Register receive notification
		chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(txtNumberNotification, txtNotificationType);
		intentFilter = new IntentFilter("CHAT");  
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
		setHandleEventItems();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the exit transition that mirrors the one set in onCreate.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	/**
	 * Wires the chat, settings and announce buttons of the custom action bar. It also keeps the
	 * two notification text views that the broadcast receiver and the announce button share.
	 */
	private void findViewActionBar(View view){
		ImageButton btnChat = (ImageButton)view.findViewById(R.id.btnChat);
		btnChat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent chatList = new Intent(MyProfileActivity.this, ListChatActivity.class);
				startActivity(chatList);
			}
		});
		
		
		btnSetting = (ImageButton) view.findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Move to the setting activity
				Intent setting = new Intent(MyProfileActivity.this, SettingsActivity.class);
				startActivity(setting);
			}
		});
		
		txtNumberNotification 	 = (TextView)view.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView)view.findViewById(R.id.txtNotificationType);
		ImageButton btnAnnounce = (ImageButton)view.findViewById(R.id.btnAnnounce);
		btnAnnounce.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pressing announce always hides the badge. The text "CHAT" in the type view sends
				// the user to the chat list and clears that text; any other text opens the
				// notification list.
				txtNumberNotification.setVisibility(View.GONE);
				
				if (txtNotificationType.getText().toString().equals("CHAT")) {
					txtNotificationType.setText(null);
					
					Intent chatList = new Intent(MyProfileActivity.this, ListChatActivity.class);
					startActivity(chatList);
				} else {
					Intent chatNotification = new Intent(MyProfileActivity.this, ListNotificationActivity.class);
					startActivity(chatNotification);
				}
			}
		});
	}
	
	private void setHandleEventItems(){
		btnGridView.setOnClickListener(this);
		txtBtnGridView.setOnClickListener(this);
		backgroundTranparent.setOnClickListener(this);
		
		// All four flower buttons are squares of button_give_flower_width. annimationGiveFlower
		// uses that same value for its offsets, so the two must stay consistent.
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
        
		insertFlowerSubmit.setOnClickListener(this);
		insertFlowerCancel.setOnClickListener(this);
		
		// The message is limited to the not_enough_flower bitmap size minus 10 dp in width and 30
		// dp in height. At density 2.0 that is 20 px and 60 px less than the bitmap.
		BitmapDrawable not_enough_flower = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.not_enough_flower));
		txtMessage.setMaxWidth(not_enough_flower.getBitmap().getWidth() - pxFromDp(10));
		txtMessage.setMaxHeight(not_enough_flower.getBitmap().getHeight() - pxFromDp(30));
		
		btnUploadPicture.setOnClickListener(this);
		
		// A pull refreshes the flower count and then the slider. The spinner stops when updateList
		// or one of setSponsor, setFavorite or setArchieve calls onRefreshComplete.
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
		    @Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		        menuBottomFragment.getNumberFlower();
		    	refreshPage();
		    }
		});
		
		// Avatar size is a quarter of the screen width and feeds both the slider height and the
		// scroll threshold below.
		final int avatar_width = metrics.widthPixels/4;
		
		final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

			@Override
			public void onScrollChanged() {
				int y = scroll.getScrollY(); 
				// For a 1080 px wide screen the threshold is 540 + 270 × 2 = 1080 px of scroll.
				// Past it the pinned action row shows, and the pinned race switch shows only while
				// the achievement section is visible.
				if(y>metrics.widthPixels/2 + avatar_width*2){
					actionTop.setVisibility(View.VISIBLE);
					if(contentRaceArchieve.getVisibility()==View.VISIBLE ){
						switchArchieve.setVisibility(View.VISIBLE);
					}else{
						switchArchieve.setVisibility(View.GONE);
					}
				}else{
					actionTop.setVisibility(View.GONE);
					switchArchieve.setVisibility(View.GONE);
				}
				// Runs on every scroll change; loadMorePost's own guards decide whether a page is
				// actually requested.
				loadMorePost();
			}
		};

		// Attach the scroll listener lazily and re-attach it when the observer is no longer alive
		scroll.setOnTouchListener(new OnTouchListener() 
        {
			private ViewTreeObserver observer;
            @Override
            public boolean onTouch(View v, MotionEvent event) 
            {
                if (observer == null) {
                	observer = scroll.getViewTreeObserver();
                	observer.addOnScrollChangedListener(scrollChangedListener);
                }else if (!observer.isAlive()){
                	scroll.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                	observer = scroll.getViewTreeObserver();
                	observer.addOnScrollChangedListener(scrollChangedListener);
                }
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });
		
		// Face of Profile
		contentSlider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (metrics.widthPixels*3)/5 + avatar_width*2));
        
		// The same one-third square as in onCreate, now given as RelativeLayout parameters.
		frameSelectFlower.setLayoutParams(new RelativeLayout.LayoutParams(metrics.widthPixels/3, metrics.widthPixels/3));

        // Load more Archieveie
        loadMoreAchievement.setOnClickListener(this);
        
        activeRace.setOnClickListener(this);        
        // The active-race tabs start in the selected colour, matching the active archive list
        // shown first.
        activeRace.setTextColor(color_active_race);
        
        closedRace.setOnClickListener(this);
        activeRaceTop.setOnClickListener(this);	        
        activeRaceTop.setTextColor(color_active_race);
        
        closedRaceTop.setOnClickListener(this);
        
        // Left margin of button grid view
        LinearLayout.LayoutParams btnGrdViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // One eighth of the width left after four gallery-button bitmaps. With a 1080 px screen
        // and 180 px bitmaps: (1080 − 720) / 8 = 45 px margin. The upload label then gets 90 px of
        // right padding.
        int left = (metrics.widthPixels - button_list_image_width()*4)/8;
        btnGrdViewParams.leftMargin = left;
        btnGridView.setLayoutParams(btnGrdViewParams);
        txtUploadPicture.setPadding(0, 0, left*2, 0);
        
	}

	/**
	 * Only the slider is reloaded here. refreshing stays true until updateContent runs.
	 */
	protected void refreshPage() {
		refreshing = true;
		sliderFragment.loadInforSlider();			
	}

	/**
	 * Adapters are not notified here. They pick up the change at the next notifyDataSetChanged in
	 * updateList.
	 */
	public void clearArrayFace(){
		arrayFace.clear();
	}
	
	/**
	 * The loading dialog opens even when a request is already in flight, but a new request starts
	 * only if update_loading is false. The request asks for a page of getMaxONScreen() items,
	 * using the thumb adapter's count as offset and the last post id as cursor. The cursor is
	 * empty when the list is empty.
	 */
	public void updateContentListImage(){
		loading.showLoadingDialog();
		if(!update_loading){
			update_loading = true;
			String post_id = "";
			
			if(!arrayFace.isEmpty()){
				post_id = arrayFace.get(arrayFace.size()-1).getPostId();
			}
			ListImageProfileRequest listImageProfileRequest = new ListImageProfileRequest(this, Integer.parseInt(sharedpreferences.getString("uid", "0")), thumbFaceAdapter.getCount(), getMaxONScreen(), post_id){
				// This reissues the same call whenever the request invokes doMainFunction (the
				// failed request is no longer in flight), then runs the base behaviour. The other
				// request subclasses in this class follow the same pattern.
				@Override
				protected void doMainFunction() {
					update_loading = false;
					updateContentListImage();
					super.doMainFunction();
				}
			};
			listImageProfileRequest.execute();
		}
	}
	
	/**
	 * Reloads the first visible section, checked in this order: images, sponsors, achievements,
	 * favorites. If none is visible, nothing is requested. The image list is cleared first so
	 * paging restarts from the first page.
	 */
	public void updateContent(){
		refreshing = false;
		if(contentListImage.getVisibility()!=View.GONE){
			clearArrayFace();
			updateContentListImage();
		}else if(contentRaceSponsor.getVisibility()!=View.GONE){
			getSponsor();
		}else if(contentRaceArchieve.getVisibility()!=View.GONE){
			getArchieve();
		}else if(contentRaceFavorite.getVisibility()!=View.GONE){
			getFavorite();
		}
	}
	
	@Override
	protected void onResume() {
		// Registration here pairs with unregistration in onStop.
		registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The banner result is a JSON array string. It is sent under "photos" together with the
		// tokens. Tokens are re-read from preferences, so the stored values are used rather than
		// those read in onCreate. A JSONException is printed and no request is sent.
		if(requestCode == FLAG_ACTIVITY_CHOOSE_BANNER){
			if(resultCode == RESULT_OK){				
				String result = data.getStringExtra("result");
				try {
					JSONArray listGallery = new JSONArray(result); 
		
					access_token = sharedpreferences.getString("access_token", "");
					device_token = sharedpreferences.getString("device_token", "");
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("access_token", access_token);
					jsonObject.put("device_token", device_token);
					
					jsonObject.put("photos", listGallery);
					updateBanner(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}	
		}else if(requestCode == FLAG_ACTIVITY_GALLERY || requestCode == FLAG_ACTIVITY_UPLOAD_IMAGE || requestCode == FLAG_ACTIVITY_FULL_COMMENT || requestCode == FLAG_ACTIVITY_FULL_SPONSOR){

			// After a gallery, upload, full comment or full sponsor screen returns RESULT_OK, the
			// image list is reloaded from its first page.
			if(resultCode == RESULT_OK){				
				arrayFace.clear();
				updateContentListImage();
			}	
		}
	}

	/**
	 * The image section is hidden while the banner request runs and shown again after it finishes.
	 * On success the slider reloads. A resend reuses the same jsonObject.
	 */
	private void updateBanner(final JSONObject jsonObject) {
		UpdateBannerequest updateBannerequest = new UpdateBannerequest(this, jsonObject){
			@Override
			protected void doMainFunction() {
				try {
					// The resend carries the refreshed token, not the expired one.
					jsonObject.put("access_token", sharedpreferences.getString("access_token", ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				updateBanner(jsonObject);
				super.doMainFunction();
			}

			@Override
			protected void onPreExecute() {
				contentListImage.setVisibility(View.GONE);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				contentListImage.setVisibility(View.VISIBLE);
				super.onPostExecute(json);
			}

			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				sliderFragment.loadInforSlider();
				super.doSuccessFunction(json);
			}
			
		};
		updateBannerequest.execute();
	}
	
	
	/**
	 * Pops every back-stack entry synchronously, then puts the fragment in contentSlider. Only
	 * fragments other than the slider are added to the back stack. A null fragment still empties
	 * the stack and changes nothing else.
	 */
	public void switchContent(Fragment fragment, String tag){
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		while (fragmentManager.popBackStackImmediate ());
		
		if (fragment != null){
			
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.contentSlider, fragment, tag);
			if(!(fragment instanceof SliderMyProfileFragment)){
				transaction.addToBackStack(tag);
			}
			transaction.commit();
			contentFragment = fragment;
			
		}
	}
	
	/**
	 * Like switchContent, this empties the whole back stack first, then places the fragment in the
	 * bottom menu container.
	 */
	private void switchContentMenuBottomFragment(Fragment fragment, String tag){
		FragmentManager fragmentManager = getSupportFragmentManager();
		while (fragmentManager.popBackStackImmediate ());
		
		if (fragment != null){
			
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.menuBottom, fragment, tag);
			// Any fragment other than SwitchRaceFragment is added to the back stack. The
			// MenuBottomFragment from onCreate therefore goes there; a back press still closes
			// the screen, since DefaultAuthActivity's onBackPressed finishes without popping it.
			if(!(fragment instanceof SwitchRaceFragment)){
				transaction.addToBackStack(tag);
			}
			transaction.commit();
			
		}
	}
	
	/**
	 * Truncates toward zero. For example, 10 dp at density 1.5 gives 15 px, and 0.5 dp at density
	 * 1.5 gives 0 px.
	 */
	public int pxFromDp(final float dp) {
    	return (int) (dp * getResources().getDisplayMetrics().density);
    }
	
	/**
	 * Page size in items: whole rows of one-third-width tiles that fit the screen height, plus
	 * three rows, times three columns, then times three again. A 1080×1920 screen gives 1920/360 =
	 * 5 rows, so (5×3 + 3) × 3 = 54.
	 */
	private int getMaxONScreen(){
		int result = (metrics.heightPixels/(metrics.widthPixels/3))*3 + 3;
		return result*3;
	}

	/**
	 * Handles one page of faces. It stops the pull spinner, closes the loading dialog and releases
	 * update_loading. Each object must contain every key read below; a missing key throws
	 * JSONException, and the faces already added stay in the list. An empty array sets
	 * endListImage instead of adding anything.
	 */
	public void updateList(JSONArray faces) throws JSONException {
		
		mPullRefreshScrollView.onRefreshComplete();
		loading.dismissLoadingDialog();
		update_loading = false;
		
		boolean first = arrayFace.size()==0;
		// Visibility is captured before the first-page branch can hide the section, so only a
		// section that was visible is shown again afterwards.
		boolean show  = contentListImage.getVisibility()!=View.GONE;
		
		if(first){
			contentListImage.setVisibility(View.GONE);
			endListImage = false;
		}
		if(faces.length()!=0){
			for(int i=0; i< faces.length(); i++){
				JSONObject face = faces.getJSONObject(i);
				Face f = new Face();
				f.setId(face.getInt("uid"));
				f.setName(face.getString("name"));
				f.setPhoto(face.getString("photo"));
				f.setAvatar(face.getString("avatar"));
				f.setFlower(face.getString("num_flower"));
				f.setTime(face.getInt("timestamp"));
				f.setPostId(face.getString("post_id"));
				f.setPostContent(face.getString("content_post"));
				// Every face loaded here is flagged as the user's own.
				f.setMyFace(true);
				arrayFace.add(f);
			}
			listFaceAdapter.notifyDataSetChanged();
			thumbFaceAdapter.notifyDataSetChanged(); 
			
			Helper.getListViewSize(listView);
			Helper.getGridViewSize(gridView);
		}else{
			// An empty page ends paging until a reload starts the list from its first page.
			endListImage = true;
		}
		// Showing the section again is posted to the message queue, so it happens after this call
		// returns and the adapter changes above have been queued.
		if(first && show ){
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					contentListImage.setVisibility(View.VISIBLE);
				}
			});
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgSponsor:
			// Sponsors are fetched only while get_sponsor is false; the slider tab switch happens
			// on every click.
			if(!get_sponsor){
				getSponsor();
			}
			sliderFragment.buttonSponsorOnClick();
			break;
		case R.id.backgroundTranparent:
			hideFrameSelectFlower();
			break;

		// The three preset buttons send 1, 10 and 100 flowers.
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
			// The custom button only reveals the entry frame; insertFlowerSubmit sends the amount.
			frameInsertFlower.setVisibility(View.VISIBLE);
			break;
			
		case R.id.insertFlowerCancel:
			hideFrameSelectFlower();
			break;
			
		case R.id.insertFlowerSubmit:
			try {
				// Text that is not an integer shows a toast and sends nothing. The keyboard is
				// hidden in both cases.
				int numFlower    = Integer.parseInt(edInsertFlower.getText().toString());
				giveFlower(numFlower);
			} catch (NumberFormatException e) {
				Toast.makeText(getBaseContext(), "Number flower not correct", Toast.LENGTH_SHORT).show();
			}
			// Hide keyboard input
			in.hideSoftInputFromWindow(edInsertFlower.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.btnGridView:
			changeTypeShowGallery();
			break;
		case R.id.txtBtnGridView:
			changeTypeShowGallery();
			break;
		case R.id.btnUploadPicture:
			uploadImage();
			break;
		// Each race tab has a pinned copy in the top bar. Both pairs are restyled together so the
		// two stay in sync, which is why this case and activeRaceTop are identical.
		case R.id.activeRace:			
			activeRace.setTextColor(color_active_race);
			activeRace.setTypeface(null, Typeface.BOLD);
	        closedRace.setTextColor(Color.BLACK);
	        closedRace.setTypeface(null, Typeface.NORMAL);
	        
	        activeRaceTop.setTextColor(color_active_race);
			activeRaceTop.setTypeface(null, Typeface.BOLD);
	        closedRaceTop.setTextColor(Color.BLACK);
	        closedRaceTop.setTypeface(null, Typeface.NORMAL);
	        
			contentRaceArchieveActive.setVisibility(View.VISIBLE);
			contentRaceArchieveClosed.setVisibility(View.GONE);
			break;
		case R.id.closedRace:
			activeRace.setTextColor(Color.BLACK);
			activeRace.setTypeface(null, Typeface.NORMAL);
			closedRace.setTextColor(color_active_race);
	        closedRace.setTypeface(null, Typeface.BOLD);
	        
	        activeRaceTop.setTextColor(Color.BLACK);
			activeRaceTop.setTypeface(null, Typeface.NORMAL);
			closedRaceTop.setTextColor(color_active_race);
	        closedRaceTop.setTypeface(null, Typeface.BOLD);
	        
			contentRaceArchieveActive.setVisibility(View.GONE);
			contentRaceArchieveClosed.setVisibility(View.VISIBLE);
			break;
		// Requests more achievements with the current hRankArchieveClosed value.
		case R.id.loadMoreAchievement:
			getArchieve();
			break;
		case R.id.imgFavorite:
			if(!get_favorite){
				getFavorite();
			}
			sliderFragment.buttonFavoriteOnClick();
			break;
		case R.id.imgAchievement:
			sliderFragment.buttonAchieveClick();
			break;
		case R.id.activeRaceTop:			
			activeRace.setTextColor(color_active_race);
			activeRace.setTypeface(null, Typeface.BOLD);
	        closedRace.setTextColor(Color.BLACK);
	        closedRace.setTypeface(null, Typeface.NORMAL);
	        
	        activeRaceTop.setTextColor(color_active_race);
			activeRaceTop.setTypeface(null, Typeface.BOLD);
	        closedRaceTop.setTextColor(Color.BLACK);
	        closedRaceTop.setTypeface(null, Typeface.NORMAL);
	        
			contentRaceArchieveActive.setVisibility(View.VISIBLE);
			contentRaceArchieveClosed.setVisibility(View.GONE);
			break;
		case R.id.closedRaceTop:
			activeRace.setTextColor(Color.BLACK);
			activeRace.setTypeface(null, Typeface.NORMAL);
			closedRace.setTextColor(color_active_race);
	        closedRace.setTypeface(null, Typeface.BOLD);
	        
	        activeRaceTop.setTextColor(Color.BLACK);
			activeRaceTop.setTypeface(null, Typeface.NORMAL);
			closedRaceTop.setTextColor(color_active_race);
	        closedRaceTop.setTypeface(null, Typeface.BOLD);
	        
			contentRaceArchieveActive.setVisibility(View.GONE);
			contentRaceArchieveClosed.setVisibility(View.VISIBLE);
			
			break;
			
		case R.id.imgChat:
			Intent listChat = new Intent(this, ListChatActivity.class);
			startActivity(listChat);
			break;
		case R.id.avatarNumberOne:
			sliderFragment.buttonGalleryClick();
			break;
			
		default:
			
			break;
		}
	}

	/**
	 * The chooser dialog is built on first use and cached in dialog. Item 0 is the camera and any
	 * other item is the gallery. Both use request code FLAG_ACTIVITY_UPLOAD_IMAGE, so a RESULT_OK
	 * reloads the image list.
	 */
	private void uploadImage(){
		if(dialog==null){
			String[] items = {"Take from camera", "Select from gallery"};
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
			        android.R.layout.select_dialog_item, items);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Select Image");
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			    public void onClick( DialogInterface dialog, int item ) {
			    	if(item==0){
			    		Intent uploadImageActivity = new Intent(MyProfileActivity.this, UploadImageActivity.class);
			    		uploadImageActivity.putExtra("type", FLAG_ACTIVITY_UPLOAD_IMAGE_TAKE_PICTURE);
			    		startActivityForResult(uploadImageActivity, FLAG_ACTIVITY_UPLOAD_IMAGE);
			    	}else{
			    		Intent uploadImageActivity = new Intent(MyProfileActivity.this, UploadImageActivity.class);
			    		uploadImageActivity.putExtra("type", FLAG_ACTIVITY_UPLOAD_IMAGE_FILE);
			    		startActivityForResult(uploadImageActivity, FLAG_ACTIVITY_UPLOAD_IMAGE);
			    	}
			         
			     }

			});
			dialog = builder.create();
		}
		dialog.show();
		
	}
	
	/**
	 * Hides the current view at once. The other view is shown, with a scroll to the top, in a
	 * runnable posted 1 ms later. The button image and text then offer the opposite mode.
	 */
	private void changeTypeShowGallery(){
		if(gridView.getVisibility()==View.GONE){
			listView.setVisibility(View.GONE);
			btnGridView.setImageResource(R.drawable.button_viewinthumbs_pressed);
			txtBtnGridView.setText("View full pictures");
		    handler.postDelayed(new Runnable() {
		         public void run() {
		         	scroll.smoothScrollTo(0, 0);
		         	gridView.setVisibility(View.VISIBLE);
		         }
		     }, 1);
		}else{
			gridView.setVisibility(View.GONE);
			btnGridView.setImageResource(R.drawable.button_viewingrid_pressed);
			txtBtnGridView.setText("Grid pictures");
			handler.postDelayed(new Runnable() {
		         public void run() {
		         	scroll.smoothScrollTo(0, 0);
		         	listView.setVisibility(View.VISIBLE);
		         }
		     }, 1);
		}
		
	}
	
	/**
	 * The receiver text must be an integer. parseInt's NumberFormatException is not caught here,
	 * unlike JSONException. The overlay is closed right after the request starts, whatever the
	 * request's outcome. The tokens are the ones held in fields.
	 */
	private void giveFlower(final int num_flower){
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("num_flower", num_flower);
			String receiver = txtGiveFlowerReceiver.getText().toString();
			String post 	= txtGiveFlowerPost.getText().toString();
			jsonobj.put("receiver", Integer.parseInt(receiver));
			if(txtGiveFlowerIndex.getText().toString().equals("-1")){
				jsonobj.put("type", "user");
			}else{
				jsonobj.put("type", "post");
				jsonobj.put("post_id", post);
			}
			
			// GIVE FLOWER TO SERVER
			MyProfileListGiveFlowerRequest giveFlowerRequest = new MyProfileListGiveFlowerRequest(this, jsonobj, txtGiveFlowerIndex, listView, menuBottomFragment.txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, sliderFragment){

				@Override
				protected void doMainFunction() {
					// A resend reuses the same num_flower but reads the receiver and post views
					// again at that time.
					giveFlower(num_flower);
					super.doMainFunction();
				}
				@Override
				protected void doOnPostDeleted(String msg) {

		            // On a deleted post the user must confirm. Confirming reloads the image list
		            // from its first page.
		            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyProfileActivity.this);
		            alertDialogBuilder.setTitle("Error");
		            alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog,int id) {
		            	clearArrayFace();
		            	updateContentListImage();
		            }
		          });
		
		            AlertDialog alertDialog = alertDialogBuilder.create();
		            alertDialog.show();
		        
				}
			};
			giveFlowerRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		hideFrameSelectFlower();
	}
	
	/**
	 * Asks for the next page only when no request is running, the image section is shown, paging
	 * has not ended, and the list bottom is within 10 px. For example, a list height of 3000, a
	 * scroll height of 1800 and scrollY 1195 give 5, so a page is loaded.
	 */
	public void loadMorePost(){
		if(!update_loading && contentListImage.getVisibility()!=View.GONE){
			if((contentListImage.getMeasuredHeight()-scroll.getMeasuredHeight()-scroll.getScrollY() <= 10) && !endListImage){
				update_loading = true;
				loading.showLoadingDialog();
				String post_id = "";
				if(!arrayFace.isEmpty()){
					post_id = arrayFace.get(arrayFace.size()-1).getPostId();
				}
				
				// As in updateContentListImage, a request sent again after a token refresh checks
				// the position once more.
				ListImageProfileRequest listImageProfileRequest = new ListImageProfileRequest(this, Integer.parseInt(sharedpreferences.getString("uid", "0")), thumbFaceAdapter.getCount(), getMaxONScreen(), post_id){
					@Override
					protected void doMainFunction() {
						update_loading = false;
						loadMorePost();
						super.doMainFunction();
					}
				};
				listImageProfileRequest.execute();
			}
		}
		
	}
	
	/**
	 * Staggers the four buttons at 50, 100, 150 and 200 ms into an arc. On a 1080 px wide screen
	 * with 85 px buttons the offsets are (−137, −219), (−53, −275), (53, −275) and (137, −219).
	 * Integer division truncates each term before it is negated.
	 */
	public void annimationGiveFlower(){
		handler.postDelayed(new Runnable() {
	         public void run() {
	        	 btnGiveFlowerFive.setVisibility(View.VISIBLE);
	     		 PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0, -((metrics.widthPixels/3)-button_give_flower_width)/2);
	    		 PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, -((metrics.widthPixels/3)-button_give_flower_width*5/3));
	    		 ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerFive, pvhX,pvhY).start();
	         }
	     }, 50);
		
		handler.postDelayed(new Runnable() {
	         public void run() {
	        	 btnGiveFlowerTen.setVisibility(View.VISIBLE);
		     	 PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0, -((metrics.widthPixels/6)-(button_give_flower_width*3)/2));
		    	 PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, -((metrics.widthPixels/3)-button_give_flower_width));
		    	 ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTen, pvhX,pvhY).start(); 
	    	}
	     }, 100);
		
		 handler.postDelayed(new Runnable() {
	         public void run() {
	        	 btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
	     		 PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0, ((metrics.widthPixels/6)-(button_give_flower_width*3)/2));
	        	 PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, -((metrics.widthPixels/3)-button_give_flower_width));
	        	 ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTwentyFive, pvhX,pvhY).start();
	         }
	     }, 150);
		
		
		handler.postDelayed(new Runnable() {
	         public void run() {
	        	 btnGiveFlowerCustom.setVisibility(View.VISIBLE);
	    		 PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0, ((metrics.widthPixels/3)-button_give_flower_width)/2);
	    		 PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0, -((metrics.widthPixels/3)-button_give_flower_width*5/3));
	    		 ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerCustom, pvhX,pvhY).start();
	         }
	     }, 200);
	}

	public boolean isGetSponsor() {
		return get_sponsor;
	}

	/**
	 * Besides storing the flag, any running pull refresh is stopped. setFavorite and setArchieve
	 * do the same.
	 */
	public void setSponsor(boolean get_sponsor) {
		if(mPullRefreshScrollView.isRefreshing()){
			mPullRefreshScrollView.onRefreshComplete();
		}
		this.get_sponsor = get_sponsor;
	}

	/**
	 * Each call sends a new request; nothing here prevents two sponsor requests from overlapping.
	 */
	public void getSponsor() {
		SponsorProfileRequest sponsorProfileRequest = new SponsorProfileRequest(this, contentRaceSponsor, sharedpreferences.getString("uid", "0")){
			@Override
			protected void doMainFunction() {
				getSponsor();
				super.doMainFunction();
			}
		};
		sponsorProfileRequest.execute();
	}
	
	public boolean isGetFavorite() {
		return get_favorite;
	}

	public void setFavorite(boolean get_favorite) {
		if(mPullRefreshScrollView.isRefreshing()){
			mPullRefreshScrollView.onRefreshComplete();
		}
		this.get_favorite = get_favorite;
	}
	
	public void getFavorite() {
		FavoriteProfileRequest favoriteProfileRequest = new FavoriteProfileRequest(this, contentRaceFavorite){
			@Override
			protected void doMainFunction() {
				getFavorite();
				super.doMainFunction();
			}
		};
		favoriteProfileRequest.execute();
	}

	
	public boolean isGetArchieve() {
		return get_archieve;
	}

	public void setArchieve(boolean get_archieve) {
		if(mPullRefreshScrollView.isRefreshing()){
			mPullRefreshScrollView.onRefreshComplete();
		}
		this.get_archieve = get_archieve;
	}

	/**
	 * The request takes the active and closed containers plus the load-more view, together with
	 * the current gender and hRankArchieveClosed values.
	 */
	public void getArchieve() {
		ArchieveProfileRequest archieveProfileRequest = new ArchieveProfileRequest(this, contentRaceArchieveActive, contentRaceArchieveClosed, sharedpreferences.getString("uid", "0"), gender, hRankArchieveClosed, loadMoreAchievement){
			@Override
			protected void doMainFunction() {
				getArchieve();
				super.doMainFunction();
			}
		};
		archieveProfileRequest.execute();
	}
	
	/**
	 * Returns the screen to its normal state: overlay and flower buttons gone, list and grid
	 * enabled again, and the bottom menu's flower button and count restored to their normal look.
	 * Translations are left as they are; the next animation starts each button from 0.
	 */
	private void hideFrameSelectFlower(){
		backgroundTranparent.setVisibility(View.GONE);
		frameInsertFlower.setVisibility(View.GONE);
		frameSelectFlower.setVisibility(View.GONE);
		btnGiveFlowerFive.setVisibility(View.GONE);
		btnGiveFlowerTen.setVisibility(View.GONE);
		btnGiveFlowerTwentyFive.setVisibility(View.GONE);
		btnGiveFlowerCustom.setVisibility(View.GONE);
		listView.setEnabled(true);
		gridView.setEnabled(true);
		menuBottomFragment.frameFlower.setBackgroundResource(R.drawable.button_flower_normal);
		menuBottomFragment.txtNumberFlower.setTextColor(Color.WHITE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// onCreate always assigns the receiver, so it is non-null here.
		if(chatNotificationBroadcastReceiver!=null){
			unregisterReceiver(chatNotificationBroadcastReceiver);
		}
	}
	
	/**
	 * Posted 1 ms later, matching changeTypeShowGallery, so the scroll runs after the current
	 * message finishes.
	 */
	public void scrollToTop(){
		handler.postDelayed(new Runnable() {
			public void run() {
				scroll.smoothScrollTo(0, 0);
			}
		}, 1);
	}

	public void setGender(int gender) {
		this.gender = gender;
		
	}
	
	/**
	 * Width in pixels of the btn_gallery_pressed bitmap, fetched from resources on every call.
	 */
	public int button_list_image_width() {
		BitmapDrawable bd_gallery_pressed = ((BitmapDrawable)this.getResources().getDrawable(R.drawable.btn_gallery_pressed));
		return bd_gallery_pressed.getBitmap().getWidth();
	}

	/**
	 * Stores the value for the next archive request; the section itself is not reloaded here.
	 */
	public void hRankArchieveClosed(String hRankArchieveClosed) {
		this.hRankArchieveClosed = hRankArchieveClosed;
	}
}
