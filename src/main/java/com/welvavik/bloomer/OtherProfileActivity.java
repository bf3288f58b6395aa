/*
 * Shows another user's profile: a slider fragment at the top switches between an image gallery, a
 * sponsor section and an achievement section, a bottom menu fragment sits below it, and this
 * activity owns the scroll view, the flower-giving popup and the paging of the gallery. onCreate
 * binds views and fragments, then setHandleEventItems wires listeners and sizes views from the
 * screen width. Gallery pages are fetched by ListImageProfileRequest and come back through
 * updateList, which appends to arrayFace, the one list shared by the grid and list adapters.
 * update_loading keeps only one page request in flight, and endListImage stops paging once an
 * empty page arrives. Sponsor and achievement data come from their own request classes, and the
 * chat receiver is registered in onResume and unregistered in onStop.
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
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
import com.welvavik.bloomer.fragment.SliderOtherProfileFragment;
import com.welvavik.bloomer.fragment.SwitchRaceFragment;
import com.welvavik.bloomer.request.ArchieveProfileRequest;
import com.welvavik.bloomer.request.ListImageProfileRequest;
import com.welvavik.bloomer.request.OtherProfileListGiveFlowerRequest;
import com.welvavik.bloomer.request.SponsorProfileRequest;
import com.welvavik.bloomer.services.ChatNotificationBroadcastReceiver;
import com.welvavik.bloomer.utils.Helper;
import com.welvavik.bloomer.utils.StringUtils;
import com.welvavik.pulltorefresh.library.PullToRefreshBase;
import com.welvavik.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the single onClick switch below handles every view
 * registered here with setOnClickListener(this).
 */
@SuppressLint("ResourceAsColor")
public class OtherProfileActivity extends DefaultAuthActivity implements View.OnClickListener {

	private ImageView btnSetting;
	private LinearLayout tabAction, layoutMain;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView scroll;
    /**
     * Used only to hide the soft keyboard after the custom flower count is submitted.
     */
    InputMethodManager inputMethodManager;
    
     /**
      * Holds the fragment most recently placed into contentSlider by switchContent.
      */
     private Fragment contentFragment;
    
    SliderOtherProfileFragment sliderFragment;
    MenuBottomFragment menuBottomFragment;
    
	private LinearLayout contentListImage;

	private GridView gridView;
	private ListView listView;
	/**
	 * Backs both thumbFaceAdapter and listFaceAdapter, so adding or clearing here changes the grid
	 * and the list together once notifyDataSetChanged runs; the post id of its last element is the
	 * cursor sent with the next page request.
	 */
	private ArrayList<Face> arrayFace;
	private ThumbFacesProfileAdapter thumbFaceAdapter;
	private ListFacesProfileAdapter listFaceAdapter;
	
	private ImageButton btnGridView;
	private TextView txtBtnGridView;
	DisplayMetrics metrics;

	LoadingDialog loading;
	/**
	 * True while a gallery page request is in flight. updateContentListImage and loadMorePost both
	 * check and set it, and updateList clears it.
	 */
	private Boolean update_loading = false;
	/**
	 * Set when a page comes back empty; loadMorePost then requests nothing more until updateList
	 * sees an empty arrayFace again and resets it.
	 */
	private boolean endListImage = false;
	
	private ImageView imgSponsor,imgGalerry, imgAchievement, imgChat;
    
    /**
     * Bound to the thread that constructs the activity and used for all delayed UI work:
     * scrolling, the staggered button animation and hiding the chat error message.
     */
    final Handler handler = new Handler();

    private ImageButton btnGiveFlowerCustom,btnGiveFlowerFive,btnGiveFlowerTen,btnGiveFlowerTwentyFive;
    
    private LinearLayout contentSlider;
    
    SharedPreferences sharedpreferences;
    private String access_token, device_token;
    String uid;
      
    private RelativeLayout frameInsertFlower;
    private ImageButton insertFlowerCancel,insertFlowerSubmit;
    private EditText edInsertFlower;
    private FrameLayout frameSelectFlower,backgroundTranparent;
    /**
     * The last three carry the target of a flower gift: giveFlower reads the receiver id, the post
     * id and the index from their text, and all three are also handed to the slider fragment.
     */
    private TextView txtTitle,txtGiveFlowerReceiver,txtGiveFlowerPost,txtGiveFlowerIndex;
    private FrameLayout frameGiveFlowerNotEnough;
    private TextView txtMessage,txtThank;
    
    Bundle bundle;
    
    private LinearLayout contentRaceSponsor,contentRaceArchieve,contentRaceArchieveActive,contentRaceArchieveClosed;
    private TextView loadMoreAchievement,activeRace,closedRace,activeRaceTop,closedRaceTop;
    
    private LinearLayout switchArchieve;
    
    private IntentFilter intentFilter;
    private ChatNotificationBroadcastReceiver chatNotificationBroadcastReceiver;
    private TextView txtNumberNotification,txtNotificationType;
    
    private TableLayout actionTop;
    private TextView txtErrorChat;
    private LinearLayout layoutMessage;
    
    /**
     * Sent with every achievement request; empty until hRankArchieveClosed(String) sets it.
     */
    private String hRankArchieveClosed="";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_profile);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
       
        // The extras must hold an int "uid" and a String "name"; getInt gives 0 when "uid" is
        // absent.
        bundle = getIntent().getExtras();
        
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The signed-in user's id is stored as a String, and "0" is used when none is stored.
        uid = sharedpreferences.getString("uid", "0");
    
        // Viewing your own id opens MyProfileActivity and finishes this screen, e.g. a stored "42"
        // with an extra uid of 42. Integer.parseInt throws NumberFormatException if the stored
        // value is not a number.
        if(bundle.getInt("uid")==Integer.parseInt(uid))
        {
        	 Intent myProfile = new Intent(OtherProfileActivity.this,MyProfileActivity.class);
        	 OtherProfileActivity.this.startActivity(myProfile);
        	 OtherProfileActivity.this.finish();
        }
        
        // show the custom action bar view
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar_other_profile);
 		
        View actionBarView = getSupportActionBar().getCustomView();
        // Must run before the chat receiver is built below, because it assigns
        // txtNumberNotification and txtNotificationType, which the receiver takes as arguments.
        findViewActionBar(actionBarView);

        inputMethodManager = (InputMethodManager)this.getSystemService( 
        	      Context.INPUT_METHOD_SERVICE);
        
       
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // Divides a third of the screen width by (sqrt(13)+9)/3, about 4.2019. For 1080 px: 1080/3
        // = 360, and 360/4.2019 ≈ 85.68, truncated to 85. setHandleEventItems and
        // annimationGiveFlower read this value, so it has to be set before either runs.
        button_give_flower_width=(int) ((metrics.widthPixels/3)/((Math.sqrt(13)+9)/3));
    
        access_token = sharedpreferences.getString("access_token", "");
        device_token = sharedpreferences.getString("device_token", "");
        contentSlider = (LinearLayout) findViewById(R.id.contentSlider);
        frameSelectFlower = (FrameLayout) findViewById(R.id.frameSelectFlower);
        tabAction = (LinearLayout) findViewById(R.id.tabAction);

        layoutMain =(LinearLayout)findViewById(R.id.layoutMain);
        // Bottom padding equals menu_bottom_height(), keeping the main layout clear of the bottom
        // menu area.
        layoutMain.setPadding(0, 0, 0, menu_bottom_height());
       
       	gridView = (GridView) findViewById(R.id.gridView);
       	listView = (ListView)findViewById(R.id.listView);
        btnGridView = (ImageButton)findViewById(R.id.btnGridView);
        txtBtnGridView = (TextView)findViewById(R.id.txtBtnGridView);
        mPullRefreshScrollView = (PullToRefreshScrollView)findViewById(R.id.scroll);
        // The inner ScrollView, not the pull-to-refresh wrapper, gives the scroll position and
        // tree observer used for paging and for the sticky top bar.
        scroll =  mPullRefreshScrollView.getRefreshableView();
        contentListImage = (LinearLayout) findViewById(R.id.content_list_image);
        
        loading = new LoadingDialog(this);
       	// Created before the two adapters below, which both receive this same list.
       	arrayFace = new ArrayList<Face>();
       	 
        imgSponsor = (ImageView) findViewById(R.id.imgSponsor);
        imgSponsor.setOnClickListener(this);
        imgGalerry = (ImageView) findViewById(R.id.imgGalerry);
        imgGalerry.setOnClickListener(this);
        imgAchievement = (ImageView) findViewById(R.id.imgAchievement);
        imgAchievement.setOnClickListener(this);
        imgChat = (ImageView) findViewById(R.id.imgChat);
        imgChat.setOnClickListener(this);
        
        txtGiveFlowerReceiver = (TextView) findViewById(R.id.txtGiveFlowerReceiver);
        txtGiveFlowerPost = (TextView) findViewById(R.id.txtGiveFlowerPost);
        txtGiveFlowerIndex = (TextView) findViewById(R.id.txtGiveFlowerIndex);
        
        contentRaceSponsor = (LinearLayout) findViewById(R.id.content_race_sponsor);
        contentRaceArchieve = (LinearLayout) findViewById(R.id.content_race_archieve);
        contentRaceArchieveActive  = (LinearLayout) findViewById(R.id.content_race_archieve_active );
        contentRaceArchieveClosed  = (LinearLayout) findViewById(R.id.content_race_archieve_closed );
        
        loadMoreAchievement = (TextView) findViewById(R.id.loadMoreAchievement);
        
        activeRace  = (TextView) findViewById(R.id.activeRace );
        closedRace  = (TextView) findViewById(R.id.closedRace );
        
        switchArchieve =  (LinearLayout)findViewById(R.id.switchArchieve);
        activeRaceTop  = (TextView) findViewById(R.id.activeRaceTop );
        closedRaceTop  = (TextView) findViewById(R.id.closedRaceTop );
        
        backgroundTranparent= (FrameLayout)findViewById(R.id.backgroundTranparent);
        
        // The slider fragment is given the three section layouts, the tab images and the flower
        // popup views, along with the viewed user's id and name.
        sliderFragment = new SliderOtherProfileFragment(contentRaceSponsor, null, contentListImage, contentRaceArchieve,tabAction,
        		imgGalerry,imgSponsor,imgAchievement,frameSelectFlower,scroll,txtGiveFlowerIndex,txtGiveFlowerReceiver,txtGiveFlowerPost,backgroundTranparent,bundle.getInt("uid"),bundle.getString("name"));
        // The slider is replaced in without going on the back stack (see switchContent).
        switchContent(sliderFragment, "slider_other_profile_fragment");
        
        menuBottomFragment = new MenuBottomFragment(backgroundTranparent,frameSelectFlower);
        // This second call pops the whole back stack again before replacing the menu container.
        switchContentMenuBottomFragment(menuBottomFragment, "menu_bottom_fragment");
       
        // Both adapters share arrayFace, so updateList only needs to notify each of them after
        // appending.
        thumbFaceAdapter = new ThumbFacesProfileAdapter(this,R.layout.item_thumb_face, arrayFace,frameSelectFlower,gridView,scroll,backgroundTranparent);
        gridView.setAdapter(thumbFaceAdapter);
        
        listFaceAdapter = new ListFacesProfileAdapter(this,R.layout.item_list_face_profile, arrayFace,frameSelectFlower,listView,gridView,scroll,contentSlider,backgroundTranparent,sharedpreferences.getString("uid", "0"),metrics);
        listView.setAdapter(listFaceAdapter);
        
        frameInsertFlower = (RelativeLayout) findViewById(R.id.frameInsertFlower);
        btnGiveFlowerFive = (ImageButton)findViewById(R.id.btnGiveFlowerFive);
        btnGiveFlowerTen = (ImageButton)findViewById(R.id.btnGiveFlowerTen);
        btnGiveFlowerTwentyFive = (ImageButton)findViewById(R.id.btnGiveFlowerTwentyFive);
        btnGiveFlowerCustom = (ImageButton)findViewById(R.id.btnGiveFlowerCustom);

        frameGiveFlowerNotEnough = (FrameLayout) findViewById(R.id.frameGiveFlowerNotEnough);
        txtMessage = (TextView) findViewById(R.id.txtMessage);
        txtThank = (TextView) findViewById(R.id.txtThank);
        edInsertFlower = (EditText) findViewById(R.id.edInsertFlower);
        insertFlowerCancel = (ImageButton)findViewById(R.id.insertFlowerCancel);
        insertFlowerSubmit = (ImageButton)findViewById(R.id.insertFlowerSubmit);
        
        actionTop =(TableLayout) findViewById(R.id.actionTop);
        txtErrorChat = (TextView) findViewById(R.id.txtErrorChat);
        layoutMessage = (LinearLayout) findViewById(R.id.layoutMessage);
        
        /*
         * Ham the hien status khi co thong bao chat
         */
        chatNotificationBroadcastReceiver = new ChatNotificationBroadcastReceiver(txtNumberNotification,txtNotificationType);
        // Matches broadcasts with action "CHAT" in the default category; the receiver is
        // registered with this filter in onResume.
        intentFilter = new IntentFilter("CHAT");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Runs last, because it needs every view found above and button_give_flower_width already
        // computed.
        setHandleEventItems();
    }
    
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
        // Called after super.onBackPressed so the exit uses the right-side animation, the mirror
        // of the left-side one set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
    
    /**
     * Stays 0 from construction until onCreate computes it.
     */
    int button_give_flower_width = 0;
    /**
     * Registers click, refresh, touch and scroll listeners and sizes views from the screen width;
     * it assumes onCreate has already found the views and set button_give_flower_width.
     */
    private void setHandleEventItems()
    {
    	 btnGridView.setOnClickListener(this);
    	 txtBtnGridView.setOnClickListener(this);
    	 backgroundTranparent.setOnClickListener(this);
    	 btnGiveFlowerFive.setOnClickListener(this);
         // All four flower buttons become squares with the side computed in onCreate, e.g. 85 x 85
         // on a 1080 px wide screen.
         btnGiveFlowerFive.getLayoutParams().width = button_give_flower_width;
         btnGiveFlowerFive.getLayoutParams().height = button_give_flower_width;
         
         btnGiveFlowerTen.setOnClickListener(this);
         btnGiveFlowerTen.getLayoutParams().width =  button_give_flower_width;
         btnGiveFlowerTen.getLayoutParams().height =  button_give_flower_width;
         
         btnGiveFlowerTwentyFive.setOnClickListener(this);
         btnGiveFlowerTwentyFive.getLayoutParams().width =  button_give_flower_width;
         btnGiveFlowerTwentyFive.getLayoutParams().height =  button_give_flower_width;
         
         btnGiveFlowerCustom.setOnClickListener(this);
         btnGiveFlowerCustom.getLayoutParams().width =  button_give_flower_width;
         btnGiveFlowerCustom.getLayoutParams().height =  button_give_flower_width;
         
         insertFlowerSubmit.setOnClickListener(this);
         insertFlowerCancel.setOnClickListener(this);
         
         final BitmapDrawable not_enough_flower = (BitmapDrawable)(getResources().getDrawable(R.drawable.not_enough_flower));
         // Caps the "not enough flowers" text to the size of its background bitmap less a margin:
         // 10 dp across and 30 dp down (30 and 90 px at density 3).
         txtMessage.setMaxWidth(not_enough_flower.getBitmap().getWidth()-pxFromDp(10));
         txtMessage.setMaxHeight(not_enough_flower.getBitmap().getHeight()-pxFromDp(30));
         
         // A pull refreshes whichever section is showing, checked in order: gallery, then sponsor,
         // then achievements. For the gallery the list is cleared first, so the request starts
         // again from the first page with no cursor.
         mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
             @Override
             public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
              
             	if(contentListImage.getVisibility()!=View.GONE){
	            	 clearArrayFace();
	                 updateContentListImage();
             	}else if(contentRaceSponsor.getVisibility()!=View.GONE){
             		getSponsor();
             	}else if(contentRaceArchieve.getVisibility()!=View.GONE){
             		getArchieve();
             	}
             }
    	});
         
        // A quarter of the screen width, e.g. 270 px on a 1080 px screen; it is used for the
        // sticky-bar threshold and the slider height.
        final int avatar_width = metrics.widthPixels/4;
       
        // Runs on every scroll: it shows the sticky top bar once the header has scrolled away, and
        // then tries to load more gallery items.
        final ViewTreeObserver.OnScrollChangedListener scrollChangedListener= new ViewTreeObserver.OnScrollChangedListener() {
    		public void onScrollChanged(){
    			/*
    			 * Ham hien thi nut hien thi Action tren cau Scroll
    			 */
    			int y = scroll.getScrollY();
    			// The threshold is half the width plus two avatar widths; at 1080 px that is 540 +
    			// 2*270 = 1080. The archive switch shows only when the achievement section is also
    			// visible.
    			if(y>metrics.widthPixels/2+avatar_width*2){
    				actionTop.setVisibility(View.VISIBLE);
    				if(contentRaceArchieve.getVisibility()==View.VISIBLE){
    					switchArchieve.setVisibility(View.VISIBLE);
    				}else{
    					switchArchieve.setVisibility(View.GONE);
    				}
    			}else{
    				actionTop.setVisibility(View.GONE);
    				switchArchieve.setVisibility(View.GONE);
    			}
    			/*
    			 * Ham lay danh sach du lieu khi scroll
    			 */
    			loadMorePost();
    		}};
        
        // The scroll listener is attached lazily on the first touch rather than in setup, and it
        // is re-attached to a fresh observer whenever the stored one is no longer alive.
        scroll.setOnTouchListener(new View.OnTouchListener() {
        private ViewTreeObserver observer;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	 
            	if(observer==null){
            		observer = scroll.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollChangedListener);                    
                }else if(!observer.isAlive()){
                	scroll.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
                	  observer = scroll.getViewTreeObserver();
                      observer.addOnScrollChangedListener(scrollChangedListener);
                }
                
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });
        
        // The slider area is 3/5 of the width plus two avatar widths; for 1080 px that is 648 +
        // 540 = 1188 px.
        contentSlider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,metrics.widthPixels*3/5+avatar_width*2));
        // The flower popup is a square one third of the screen width, 360 px at 1080 px; the
        // button animation offsets are measured against this size.
        frameSelectFlower.setLayoutParams(new RelativeLayout.LayoutParams(metrics.widthPixels/3,metrics.widthPixels/3));

        loadMoreAchievement.setOnClickListener(this);
        
        activeRace.setOnClickListener(this);
        // The active-race tab starts highlighted in both the in-page and the sticky tab rows.
        activeRace.setTextColor(color_active_race);
        closedRace.setOnClickListener(this);
        activeRaceTop.setOnClickListener(this);
        activeRaceTop.setTextColor(color_active_race);
        closedRaceTop.setOnClickListener(this);
        
        LinearLayout.LayoutParams btnGrdViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Divides the width left over by four gallery-button bitmaps into eight gaps; e.g. (1080 -
        // 4*200)/8 = 35 px of left margin.
        btnGrdViewParams.leftMargin = (metrics.widthPixels-button_list_image_width()*4)/(2*4);
        btnGridView.setLayoutParams(btnGrdViewParams);
    }
   
    @Override
    protected void onResume() {
      super.onResume();
      // Paired with the unregisterReceiver call in onStop.
      registerReceiver(chatNotificationBroadcastReceiver, intentFilter);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the gallery screen returns RESULT_OK, the list is emptied and reloaded from the
		// first page.
		if(requestCode==MyProfileActivity.FLAG_ACTIVITY_GALLERY && resultCode==RESULT_OK){
			arrayFace.clear();
			updateContentListImage();
		}
	}
    
	/**
	 * Requests the next gallery page. The offset is the adapter's current count, the page size
	 * comes from getMaxONScreen, and the cursor is the post id of the last item; updateList
	 * receives the result.
	 */
	public void updateContentListImage(){
		// The dialog is shown before the in-flight check, so it appears even when a request is
		// already running; updateList dismisses it.
		loading.showLoadingDialog();
		
		if(!update_loading){
    		update_loading = true;
    		String post_id ="";
    		
    		if(!arrayFace.isEmpty()){
    			// With an empty list the cursor stays "", which asks for the first page.
    			post_id = arrayFace.get(arrayFace.size()-1).getPostId();
    		}
    		 
    		// doMainFunction is overridden so that this method is called again, with the failed
    		// request no longer in flight, before the request's own handling runs.
    		ListImageProfileRequest listImageProfileRequest=new ListImageProfileRequest(OtherProfileActivity.this,bundle.getInt("uid"), thumbFaceAdapter.getCount(),getMaxONScreen(),post_id) {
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
    
    private void findViewActionBar(View view)
    {
    	txtTitle = (TextView) view.findViewById(R.id.txtTitle);
    	// The viewed user's name goes into the title, with 20 passed to getShortString as the
    	// limit.
    	txtTitle.setText(StringUtils.getShortString( bundle.getString("name", ""), 20));
    	
    	/*
		  Start on click btnSetting	
    	  */
		btnSetting = (ImageButton)view.findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        Intent setting = new Intent(OtherProfileActivity.this,SettingsActivity.class);
		        startActivity(setting);	
			}
		});
		
		/*
		 Start on click btnAnnounce, txtNumberNotification
		 */
		txtNumberNotification = (TextView)view.findViewById(R.id.txtNumberNotification);
		txtNotificationType = (TextView)view.findViewById(R.id.txtNotificationType);
		
		ImageButton btnAnnounce = (ImageButton)view.findViewById(R.id.btnAnnounce);
		// Tapping the bell hides the count badge. A pending "CHAT" type is cleared and opens the
		// chat list; anything else opens the notification list.
		btnAnnounce.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				txtNumberNotification.setVisibility(View.GONE);
				
				if(txtNotificationType.getText().toString().equals("CHAT")){
					txtNotificationType.setText(null);  
					Intent listChatActivity = new Intent(OtherProfileActivity.this,ListChatActivity.class);
					startActivity(listChatActivity);
				}else{
					Intent chatNotification = new Intent(OtherProfileActivity.this,ListNotificationActivity.class);
					startActivity(chatNotification);
				}
			}
		});
    }
   
    /*
	  Start replace Fragment in contentSlider Layout
	  */
	public void switchContent(Fragment fragment,String tag){
		// Pops every back stack entry before replacing contentSlider. Only fragments other than
		// SliderOtherProfileFragment are pushed on the back stack, and contentFragment is updated
		// only when a non-null fragment is committed.
		FragmentManager fragmentManager = getSupportFragmentManager();
		while (fragmentManager.popBackStackImmediate());
		if (fragment != null) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.contentSlider, fragment,tag);
			/*
			 * Ham cho Slider ko luu trong stack
			 */
			if(!(fragment instanceof SliderOtherProfileFragment)){
				transaction.addToBackStack(tag);
			}
			transaction.commit();
			contentFragment = fragment;
		}
	}
	
	/*
	  Start replace Fragment in MenuBottom Layout
	  */
	private void switchContentMenuBottomFragment(Fragment fragment,String tag){
		// Works like switchContent but targets the menuBottom container; here every fragment
		// except a SwitchRaceFragment is pushed on the back stack.
		FragmentManager fragmentManager = getSupportFragmentManager();
		while (fragmentManager.popBackStackImmediate());
		if (fragment != null) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.menuBottom, fragment,tag);
			/*
			 * Ham cho SwitchRaceFragment ko luu trong stack
			 */
			if(!(fragment instanceof SwitchRaceFragment)){
				transaction.addToBackStack(tag);
			}
			transaction.commit();
		}
	}
    
    
	/*
	  Start @Override onClick(View v)
	  */
    @Override
    public void onClick(View v) {
        // Gift amounts and the race tab state are decided here. Each race tab click sets the
        // in-page and the sticky tab rows the same way, so the two rows always match.
        switch (v.getId()) {
        case R.id.imgSponsor:
        	// Sponsor data is fetched only while get_sponsor is false; setSponsor is the only
        	// thing that changes that flag.
        	if(!get_sponsor){
        		getSponsor();
        	}
            sliderFragment.buttonSponsorOnClick();
            break;
        case R.id.backgroundTranparent:
        	hideFrameSelectFlower();
        break;
        case R.id.btnGiveFlowerFive:
        	// The preset buttons send fixed counts of 1, 10 and 100 in that order.
        	giveFlower(1);
	        break;
        case R.id.btnGiveFlowerTen:
        	giveFlower(10);
	        break;
        case R.id.btnGiveFlowerTwentyFive:
        	giveFlower(100);
	        break;
        case R.id.btnGiveFlowerCustom:
        	// Opens the text entry frame; the count is sent only when insertFlowerSubmit is
        	// pressed.
        	frameInsertFlower.setVisibility(View.VISIBLE);
	        break;
        case R.id.insertFlowerCancel:
    		hideFrameSelectFlower();
	        break;
        case R.id.insertFlowerSubmit:
        	try{
				// Empty or non-numeric input lands in the catch block and only shows a toast, and
				// the popup stays open because giveFlower is never reached.
				int numFlower = Integer.parseInt(edInsertFlower.getText().toString());
				giveFlower(numFlower);
			}catch(NumberFormatException e){
    			Toast.makeText(getBaseContext(), "Number flower not correct", Toast.LENGTH_SHORT).show();
            }
    		// The keyboard is hidden whether or not parsing succeeded.
    		inputMethodManager.hideSoftInputFromWindow(edInsertFlower.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        break;
        case R.id.btnGridView:
        	changeTypeShowGallery();
	        break;
        case R.id.txtBtnGridView:
        	changeTypeShowGallery();
	        break;
        case R.id.btnUploadPicture:
    		Intent uploadImageActivity = new Intent(OtherProfileActivity.this,UploadImageActivity.class);
			startActivity(uploadImageActivity);
	        break;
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
        case R.id.loadMoreAchievement:
        	// Fetches further achievement data into the active and closed containers.
        	getArchieve();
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
        case R.id.imgGalerry:
        	sliderFragment.buttonGalerryOnClick();
        	break;
        case R.id.imgChat: 
        	sliderFragment.getChatSetting();
        break;

        }
    }
    /*
	  Start ham doi che do hien Thum cua Gallery
	  */
	private void changeTypeShowGallery(){
		 // Swaps between grid and list. The outgoing view is hidden at once; the incoming one is
		 // shown in a posted runnable after a scroll back to the top, so that happens on a later
		 // pass of the message queue.
		 if(gridView.getVisibility()==View.GONE){
	        	listView.setVisibility(View.GONE);
	        	
	        	btnGridView.setImageResource(R.drawable.button_viewinthumbs_pressed);
         		txtBtnGridView.setText("View full pictures");
	        	handler.postDelayed(new Runnable() {
                    @Override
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
                    @Override
                    public void run() {
                    	scroll.smoothScrollTo(0, 0);
                    	listView.setVisibility(View.VISIBLE);
                    }
                }, 1);
        	}
		
	}
	private void giveFlower(final int num_flower){
		// Builds the gift payload from the stored tokens, the count and the receiver id. The
		// receiver text goes through Integer.parseInt, so it must be numeric.
		JSONObject jsonobj = new JSONObject();
		try {
			jsonobj.put("access_token",access_token);
       	 	jsonobj.put("device_token",device_token);
       	 	jsonobj.put("num_flower",num_flower);
       	 
       	 	String receiver = txtGiveFlowerReceiver.getText().toString();
       	 	String post = txtGiveFlowerPost.getText().toString();
       	 
       	 	jsonobj.put("receiver",Integer.parseInt(receiver));
       	 
	       	 // An index of "-1" means a gift to the user; any other index sends it as a post gift
	       	 // with post_id taken from txtGiveFlowerPost.
	       	 if(txtGiveFlowerIndex.getText().toString().equals("-1")){
	       		 jsonobj.put("type","user");
	       	 }else{
	       		  jsonobj.put("type","post");
	       		  jsonobj.put("post_id",post);
	       	 }
	       	 
       	 	// The request gets the index view, the list, the bottom menu's flower counter, the
       	 	// "not enough" frame and its message, and the slider fragment.
       	 	OtherProfileListGiveFlowerRequest giveFlowerRequest = new OtherProfileListGiveFlowerRequest(OtherProfileActivity.this,jsonobj,txtGiveFlowerIndex,listView,
       	 			menuBottomFragment.txtNumberFlower,frameGiveFlowerNotEnough,txtMessage,sliderFragment) {
       	 				
		    					@Override
				    			protected void doMainFunction() {
				    				// When the request calls doMainFunction, the gift is sent
				    				// again with the same count before the base handling runs.
				    				giveFlower(num_flower);
				    				super.doMainFunction();
				    			}
		    					
		    					@Override
		    					protected void doOnPostDeleted(String msg){
		    						// When the target post has been deleted, a dialog that cannot
		    						// be cancelled shows the server message, and its "Yes" button
		    						// clears the gallery and reloads it from the first page.
		    						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( OtherProfileActivity.this);
		    						alertDialogBuilder.setTitle("Error");
		    						alertDialogBuilder
		    							.setMessage(msg)
		    							.setCancelable(false)
		    							.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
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
       	 // The popup closes once the request has been started, or after a JSONException while
       	 // building it.
       	 hideFrameSelectFlower();
	}
	/*
	  Start lay Sponsor
	  */
	public void getSponsor(){
		// Loads the sponsor section for the viewed user into contentRaceSponsor; doMainFunction is
		// overridden so that the request calls getSponsor again before its own handling runs.
		SponsorProfileRequest sponsorProfileRequest=new SponsorProfileRequest(OtherProfileActivity.this,contentRaceSponsor,String.valueOf(bundle.getInt("uid"))) {
            @Override
            protected void doMainFunction() {
                    getSponsor();
                    super.doMainFunction();
            }
        };
        sponsorProfileRequest.execute();
	}
	
	/**
	 * False until setSponsor(true) is called; the sponsor tab click checks it to avoid fetching
	 * the data twice.
	 */
	private boolean get_sponsor = false;
	public boolean isGetSponsor(){
		return get_sponsor;
	}
	
	/**
	 * Also ends any pull-to-refresh animation, so a finished refresh of the sponsor section stops
	 * the spinner.
	 */
	public void setSponsor(boolean get_sponsor){
		// ngung load pull to refresh
		if(mPullRefreshScrollView.isRefreshing())
			mPullRefreshScrollView.onRefreshComplete();
		this.get_sponsor = get_sponsor;
	}
	
	private boolean get_archieve = false;
	public boolean isGetArchieve(){
		return get_archieve;
	}

	/**
	 * Same as setSponsor: it ends the refresh animation and then stores the flag.
	 */
	public void setArchieve(boolean get_archieve){
		// ngung load pull to refresh
		if(mPullRefreshScrollView.isRefreshing())
			mPullRefreshScrollView.onRefreshComplete();
		this.get_archieve = get_archieve;
	}
	
	/*
	  Start lay archieve
	  */
	private int gender = 0;
	public void getArchieve(){
		// Passes both achievement containers, the viewed uid, the current gender and
		// hRankArchieveClosed, so those two setters must be called before this for their values to
		// be used.
		ArchieveProfileRequest archieveProfileRequest=new ArchieveProfileRequest (OtherProfileActivity.this,contentRaceArchieveActive,contentRaceArchieveClosed,String.valueOf(bundle.getInt("uid")),gender,hRankArchieveClosed,loadMoreAchievement) {
            @Override
            protected void doMainFunction() {
                    getArchieve();
                    super.doMainFunction();
            }
        };
        archieveProfileRequest.execute();
	}
	
	
	/*
	 * Ham nap them me anh
	 */
	public void loadMorePost(){
		// Nothing happens while a page is loading or while the gallery section is hidden.
		if(!update_loading && contentListImage.getVisibility()!=View.GONE){
   	 		// Fires when the scroll is within 10 px of the bottom of the gallery content; e.g.
   	 		// content 3000, viewport 1800 and scrollY 1195 give a distance of 5.
   	 		if((contentListImage.getMeasuredHeight()-scroll.getMeasuredHeight()-scroll.getScrollY())<=10){
   	 			if(endListImage==false){
   	 				update_loading = true;
   	 				loading.showLoadingDialog();
   	 			
	        		String post_id ="";
		    		if(!arrayFace.isEmpty()){
		    			post_id = arrayFace.get(arrayFace.size()-1).getPostId();
		    		}
			   		
		    		// The retry override clears update_loading and calls loadMorePost again, so the
		    		// distance and end-of-list checks are made again before another page is requested.
		    		ListImageProfileRequest listImageProfileRequest=new ListImageProfileRequest(OtherProfileActivity.this,bundle.getInt("uid"), thumbFaceAdapter.getCount(),getMaxONScreen(),post_id) {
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
	}
	
	/**
	 * Handles one page of gallery items. update_loading is cleared and the refresh spinner stopped
	 * whichever way the page goes, and an empty page sets endListImage.
	 */
	public void updateList(JSONArray faces) throws JSONException{
		loading.dismissLoadingDialog();
		boolean first  = false;
		boolean show = false;
		// An empty arrayFace means this is the first page, which resets endListImage and hides the
		// gallery container while its contents are rebuilt.
		if(arrayFace.size()==0){
			first = true;
		}
		if(contentListImage.getVisibility()!=View.GONE){
			show = true;
		}
		/*
		 * Neu danh sach rong an CONTENT BLOCK
		 */
		if(first) contentListImage.setVisibility(View.GONE);
		if(first) endListImage = false;
		  
		update_loading = false;
		
		// Stops the pull-to-refresh spinner for gallery refreshes.
		mPullRefreshScrollView.onRefreshComplete();
		// An empty array marks the end of the list. After that, loadMorePost makes no further
		// requests while endListImage is true, until a first page comes again.
		if(faces.length()!=0){
			for (int i = 0; i < faces.length(); i++) {
	 			JSONObject face = faces.getJSONObject(i);

	 			Face f = new Face();
	 			// Each item must hold every key read here; getInt and getString throw
	 			// JSONException on a missing key, and it leaves through the throws clause.
	 			f.setId(face.getInt("uid"));
	 			f.setName(face.getString("name"));
	 			f.setPhoto(face.getString("photo"));
	 			f.setAvatar(face.getString("avatar"));
	 			f.setFlower(face.getString("num_flower"));
	 			f.setTime(face.getInt("timestamp"));
	 			f.setPostId(face.getString("post_id"));
				f.setPostContent(face.getString("content_post"));
	 			arrayFace.add(f);
	        }
			 
			listFaceAdapter.notifyDataSetChanged();
			thumbFaceAdapter.notifyDataSetChanged();
			
			// Helper sets the list and grid sizes from their new contents, since both sit inside
			// the outer ScrollView.
			Helper.getListViewSize(listView);
			Helper.getGridViewSize(gridView);
		}else{
			/*
			 *  Khong con du lieu
			 */
			endListImage = true;
		}
		// When the first page arrives and the gallery was showing before, the container is made
		// visible again in a posted runnable, after this pass of the message queue.
		if(first && show)
		new Handler().post(new Runnable() {
	        @Override
	        public void run() {
	        	contentListImage.setVisibility(View.VISIBLE);
	    	}
		});
	}
	
	/**
	 * Converts dp to px by display density, truncated; e.g. 10 dp at density 3.0 gives 30 px.
	 */
	public  int pxFromDp(final float dp) {
		    return (int) (getResources().getDisplayMetrics().density * dp);
	}
	/**
	 * Page size is three columns times (the rows of square thumbnails that fit on screen, plus one
	 * row). For 1080x1920: 1920/360 = 5 rows, 5*3 + 3 = 18, and 18*3 = 54 items.
	 */
	private int getMaxONScreen(){
   	 	return (((metrics.heightPixels/(metrics.widthPixels/3))*3)+3)*3;
    }
	/*
	  Start animation cho nut givefolwer
	  */
	int current_state = 3;
	/**
	 * Shows the four flower buttons 50 ms apart and slides each from its resting place to a spot
	 * in an arc across the popup. The two outer buttons move less far up than the two inner ones.
	 */
	public void annimationGiveFlower(){
		 
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	btnGiveFlowerFive.setVisibility(View.VISIBLE);
            	// With width 1080 and button side 85: X = -(275/2) = -137 and Y = -(360 - 141) =
            	// -219. The other three use the same arithmetic, e.g. the inner pair moves to X =
            	// ∓(180 - 127) = ∓53 and Y = -275.
            	PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX",  0,  -(((metrics.widthPixels/3)-button_give_flower_width)/2));
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY",  0,  -((metrics.widthPixels/3)-button_give_flower_width*5/3));
                ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerFive, pvhX, pvhY).start();
            }
        }, 50);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	btnGiveFlowerTen.setVisibility(View.VISIBLE);
            	PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX",  0,  -((metrics.widthPixels/6)-(button_give_flower_width*3/2)));
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY",  0,  -((metrics.widthPixels/3)-button_give_flower_width));
                ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTen, pvhX, pvhY).start();
            }
        }, 100);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
                PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX",  0,  ((metrics.widthPixels/6)-(button_give_flower_width*3/2)));
                PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY",  0,  -((metrics.widthPixels/3)-button_give_flower_width));
                ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTwentyFive, pvhX, pvhY).start();
            }
        }, 150);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
           	 btnGiveFlowerCustom.setVisibility(View.VISIBLE);
           	 PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX",  0,  ((metrics.widthPixels/3)-button_give_flower_width)/2);
             PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY",  0,  -((metrics.widthPixels/3)-button_give_flower_width*5/3));
             ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerCustom, pvhX, pvhY).start();
            }
        }, 200);
	}
	
	/*
	  Start ẩn frame Flower
	  */
	private void hideFrameSelectFlower(){
		// Closes the popup and its overlay, and hides all four flower buttons so the next
		// annimationGiveFlower starts from hidden.
		backgroundTranparent.setVisibility(View.GONE);
		frameInsertFlower.setVisibility(View.GONE);
		frameSelectFlower.setVisibility(View.GONE);
		
		btnGiveFlowerFive.setVisibility(View.GONE);
		btnGiveFlowerTen.setVisibility(View.GONE);
		btnGiveFlowerTwentyFive.setVisibility(View.GONE);
		btnGiveFlowerCustom.setVisibility(View.GONE);
		
		// The list and grid are enabled again whenever the popup closes.
		listView.setEnabled(true);
	 	gridView.setEnabled(true);
		
		// Puts the bottom menu's flower button back to its normal look with white count text.
		menuBottomFragment.frameFlower.setBackgroundResource(R.drawable.button_flower_normal);
    	menuBottomFragment.txtNumberFlower.setTextColor(Color.WHITE);
	}
	/**
	 * The scroll is posted with a 1 ms delay, so it runs after the current pass of the message
	 * queue.
	 */
	public void scrollToTop() {
		handler.postDelayed(new Runnable() {
       	 @Override
           public void run() {
           	scroll.smoothScrollTo(0, 0);
           }
       }, 1);
	} 
	
	@Override
    public void onStop() {
    	// Unregisters the receiver registered in onResume whenever the receiver exists.
    	super.onStop();
    	
      if(chatNotificationBroadcastReceiver!=null){
		this.unregisterReceiver(chatNotificationBroadcastReceiver);
      }
    }
	
	/**
	 * Only empties the list; no adapter is notified here, so callers follow with a reload.
	 */
	public void clearArrayFace() {
		  arrayFace.clear();
	}
	public void setGender(int gender){
		this.gender = gender;
	}
	/*
	  Start showMessageErrorChat
	  */
	public void showMessageErrorChat(String string) {
		// When the sticky top bar is showing, the message appears in the local banner for 3000 ms;
		// otherwise the slider fragment shows it.
		if (actionTop.getVisibility()==View.VISIBLE) {
			txtErrorChat.setText(string);
			layoutMessage.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					layoutMessage.setVisibility(View.GONE);
				}
			}, 3000);
		} else {
			sliderFragment.showMessageErrorChat(string);
		}
	}
	/**
	 * Ham tra ve kich thuoc cua nut list_image
	 * @return button_list_image_width
	 */
	public int button_list_image_width() {
		// Returns the pixel width of the pressed gallery-button bitmap, which the left-margin
		// arithmetic in setHandleEventItems relies on.
		BitmapDrawable bd_gallery_pressed = (BitmapDrawable) (getResources().getDrawable(R.drawable.btn_gallery_pressed));
		return bd_gallery_pressed.getBitmap().getWidth();
	}
	/**
	 * Highlight color for the selected race tab; it is set when the activity is constructed,
	 * before setHandleEventItems reads it.
	 */
	int color_active_race = Color.parseColor("#5592CB");
	/**
	 * Stores the value that the next getArchieve call sends.
	 */
	public void hRankArchieveClosed(String hRankArchieveClosed){
		this.hRankArchieveClosed = hRankArchieveClosed;
	}
}
