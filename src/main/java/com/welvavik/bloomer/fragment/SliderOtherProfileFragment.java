/*
 * Shows another user's profile header: a picture pager sized from the screen width, a status line,
 * favourite and chat buttons, and gallery, sponsor and achievement tabs whose content panels
 * belong to the host activity and arrive through the constructor. Building the view sizes the
 * layout, then starts a profile-info request; its result sets the favourite button and starts the
 * slider request, and when that completes the avatar area gets a drag listener for receiving
 * flowers. One onClick sends each tap to tab switching, chat settings or the favourite toggle.
 * my_favourite holds the current favourite state and decides whether the toggle adds or removes,
 * while the host activity is cast to OtherProfileActivity for gender, image lists, and sponsor and
 * achievement loading.
 */
package com.welvavik.bloomer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.Class.ProfileReceiveFlowerCenterListener;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.request.AddFavouriteRequest;
import com.welvavik.bloomer.request.ChatSettingRequest;
import com.welvavik.bloomer.request.InforSliderRequest;
import com.welvavik.bloomer.request.RemoveFavoriteRequest;
import com.welvavik.bloomer.request.SliderTopOneRequest;
import com.welvavik.bloomer.utils.CirclePageIndicator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SliderOtherProfileFragment extends Fragment implements View.OnClickListener{

	public static final String ARG_ITEM_ID = "slider_other_profile_fragment";
	private static final long ANIM_VIEWPAGER_DELAY = 5000;
	private static final long ANIM_VIEWPAGER_DELAY_USER_VIEW = 10000;
	
	private TextView txtErrorFavorite;
	private TextView txtStatus;
	private TextView txtGiveFlowerIndex;
	private TextView txtGiveFlowerReceiver;
	private TextView txtGiveFlowerPost;
	private TextView txtAddFavourite;
	
	private ViewPager mViewPager;
	private CirclePageIndicator mIndicator;
	private ImageButton btnPre;
	private ImageButton btnNext;
	private LinearLayout mainContent;
	private TableLayout actionTopLayout;
	
	private ImageView imgGallery;
	private ImageView imgGalleryTop;

	private ImageView imgSponsor;
	private ImageView imgSponsorTop;
	
	private ImageView imgAchievement;
	private ImageView imgAchievementTop;
	
	private ImageView imgChat;
	private ImageView icoFavourite;
	
	private LinearLayout layoutStatus;
	private LinearLayout tabAction;
	private FrameLayout frameSelectFlower;
	private ScrollView scrollView;
	private LinearLayout contentRaceSponsor;
	private LinearLayout contentRaceFavorite;
	private LinearLayout contentListImage;
	private LinearLayout contentRaceArchieve;
	private LinearLayout layoutMessage;
	private LinearLayout layoutTapMessage;
	private LinearLayout layoutAvatar;
	private LinearLayout layoutAddFavourite;
	
	
	String message;
	/**
	 * Read by the runnable built in runnable(); while true the pager is not advanced.
	 */
	boolean stopSliding = false;
	/**
	 * Posts the delayed hides of the message layouts; doSuccessGiverFlower replaces it with a new
	 * Handler.
	 */
	private Handler handler = new Handler();
	public Boolean smallSlider = false;
	private String access_token;

	private Context context;
	private String device_token;
		
	private boolean my_profile;	
	/**
	 * True when the viewed user is a favourite; set from the info request, the add/remove
	 * callbacks and doSuccessGiverFlower, and read by switchFavoriteExecute to pick the request.
	 */
	private boolean my_favourite;
	private FrameLayout backgroundTranparent;

	

	FragmentActivity activity;
	SharedPreferences sharedpreferences;
	AlertDialog alertDialog;

	private Runnable animateViewPager;

	int uid;
	String username;
	int avatar_width;
	DisplayMetrics metrics;
	/**
	 * Created empty in onCreate and handed to SliderTopOneRequest, which receives this same list
	 * object.
	 */
	List<ImageSlider> images;

    ImageLoader imageLoader = ImageLoader.getInstance();

	LinearLayout listRaceLeft, listRaceRight, listRaceCenter;
	
	OtherProfileActivity otherProfileActivity;
	
    public SliderOtherProfileFragment() {

    }
    
	/**
	 * Keeps views owned by the host activity so the tab handlers, the flower-give drag listener
	 * and the slider can change them; the no-argument constructor leaves all of these null and uid
	 * at 0.
	 */
	public SliderOtherProfileFragment(LinearLayout contentRaceSponsor,
			LinearLayout contentRaceFavorite, LinearLayout contentListImage,
			LinearLayout contentRaceArchieve, LinearLayout tabAction,
			ImageView imgGalleryTop, ImageView imgSponsorTop,
			ImageView imgAchievementTop, FrameLayout frameSelectFlower,
			ScrollView scroll, TextView txtGiveFlowerIndex,
			TextView txtGiveFlowerReceiver, TextView txtGiveFlowerPost,
			FrameLayout backgroundTranparent, int uid, String username) {
		super();
		this.contentRaceSponsor = contentRaceSponsor;
		this.contentRaceFavorite = contentRaceFavorite;
		this.contentListImage = contentListImage;
		this.contentRaceArchieve = contentRaceArchieve;
		this.imgGalleryTop = imgGalleryTop;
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

	@SuppressWarnings("static-access")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this.getActivity();
        // The host must be an OtherProfileActivity, or this cast throws ClassCastException.
        otherProfileActivity = (OtherProfileActivity)activity;
        
        // Screen metrics must be filled here, because findViewById, called later from
        // onCreateView, sizes every view from metrics.widthPixels.
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		 
		// Missing keys give empty strings; switchFavoriteExecute reads both again before each
		// request.
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
       
        images = new ArrayList<ImageSlider>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_other_profile_slider, container, false);

        findViewById(rootView);

        return rootView;
    }
    
	/**
	 * Sizes the header from the screen width in pixels, wires the click targets and ends by
	 * starting the info request. With a width of 1080 the pager is 648 high, each arrow sits 540 -
	 * 200 = 340 from its edge, avatar_width is 270, mainContent is 648 + 135 = 783 high, and
	 * layoutStatus starts 648 down with height 540 minus the sponsor button bitmap height.
	 */
	private void findViewById(View rootView) {
		mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		mViewPager.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,metrics.widthPixels*3/5));
		mIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
		btnPre = (ImageButton) rootView.findViewById(R.id.btnPre);
		btnNext = (ImageButton) rootView.findViewById(R.id.btnNext);
		
		RelativeLayout.MarginLayoutParams paramsPre =  (RelativeLayout.MarginLayoutParams) btnPre.getLayoutParams();
		// The fixed 200 px offset makes these margins negative on screens narrower than 400 px.
		paramsPre.leftMargin = metrics.widthPixels/2 -200;
		RelativeLayout.MarginLayoutParams paramsNext =  (RelativeLayout.MarginLayoutParams) btnNext.getLayoutParams();
		paramsNext.rightMargin = metrics.widthPixels/2 -200;
		
		btnPre.setLayoutParams(paramsPre);
		btnNext.setLayoutParams(paramsNext);
		
		this.avatar_width = metrics.widthPixels/4;
		
		mainContent = (LinearLayout) rootView.findViewById(R.id.mainContent);
		// Half the avatar width is added so the avatar can overlap the bottom edge of the pager.
		mainContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,metrics.widthPixels*3/5+avatar_width/2));
		
		actionTopLayout = (TableLayout)rootView.findViewById(R.id.actionTopLayout);		
		layoutStatus = (LinearLayout) rootView.findViewById(R.id.layoutStatus);
		//action bar height 
		int layoutStatusHeight = avatar_width*2 - action_height();
		RelativeLayout.LayoutParams layoutStatusParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,layoutStatusHeight);
		layoutStatusParams.topMargin = metrics.widthPixels*3/5;
		layoutStatus.setLayoutParams(layoutStatusParams);
		imgSponsor = (ImageView)rootView.findViewById(R.id.imgSponsor);
		imgSponsor.setOnClickListener(this);
		imgGallery = (ImageView)rootView.findViewById(R.id.imgGalerry);
		imgGallery.setOnClickListener(this);
		imgAchievement = (ImageView)rootView.findViewById(R.id.imgAchievement);	
		imgAchievement.setOnClickListener(this);
		imgChat = (ImageView)rootView.findViewById(R.id.imgChat);
		imgChat.setOnClickListener(this);		
		txtErrorFavorite = (TextView)rootView.findViewById(R.id.txtErrorFavorite);
		layoutMessage = (LinearLayout) rootView.findViewById(R.id.layoutMessage);
		layoutTapMessage = (LinearLayout) rootView.findViewById(R.id.layoutTapMessage);
		layoutAvatar = (LinearLayout) rootView.findViewById(R.id.layoutAvatar);
		layoutAvatar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,metrics.widthPixels*3/5));
		txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);
		layoutAddFavourite = (LinearLayout) rootView.findViewById(R.id.layoutAddFavourite);
		layoutAddFavourite.setOnClickListener(this);
		icoFavourite = (ImageView) rootView.findViewById(R.id.icoFavourite);
		txtAddFavourite =  (TextView)rootView.findViewById(R.id.txtAddFavourite);
		// Runs in onCreateView, so the request starts each time the view is built.
		loadInforSlider();
		
	}
	
    /**
     * Fetches the profile info and, in its completion callback, updates the host activity and the
     * favourite button, then chains to loadGalerySlider with the returned name, flower, avatar and
     * color.
     */
    public void loadInforSlider(){   
    	InforSliderRequest inforSliderRequest = new InforSliderRequest(activity, uid){

    		@Override
    		protected void doMainFunction() {
    			// This override issues the same info request again before the base behaviour runs.
    			loadInforSlider();
    			super.doMainFunction();
    		}

			@Override
			protected void doCompleteFunction(String name, String flower,
					String avatar, int color, String status, int gender, boolean is_fav, boolean is_sponsor) {
				((OtherProfileActivity)activity).clearArrayFace();
				((OtherProfileActivity)activity).updateContentListImage();
				((OtherProfileActivity)activity).setGender(gender);
				txtStatus.setText(status);
				// Three button states: a favourite shows an enabled Unfavourite; a non-favourite
				// who is a sponsor shows an enabled Favourite; a non-favourite who is not a
				// sponsor shows a disabled, inactive Favourite.
				if(is_fav){
					my_favourite=true;
					layoutAddFavourite.setBackgroundResource(R.drawable.btn_unfavourite);
					layoutAddFavourite.setEnabled(true);
					icoFavourite.setImageResource(R.drawable.ico_unfavourite);
					txtAddFavourite.setText("Unfavourite");
				}
				else{
					my_favourite=false;
					if(is_sponsor==false){
						layoutAddFavourite.setBackgroundResource(R.drawable.btn_favourite_inactive);
						layoutAddFavourite.setEnabled(false);
						icoFavourite.setImageResource(R.drawable.ico_favourite);
						txtAddFavourite.setText("Favourite");
					}
					else{
						layoutAddFavourite.setBackgroundResource(R.drawable.btn_favourite);
						layoutAddFavourite.setEnabled(true);
						icoFavourite.setImageResource(R.drawable.ico_favourite);
						txtAddFavourite.setText("Favourite");
					}
				}	
				loadGalerySlider(name, flower, avatar, color);
				super.doCompleteFunction(name, flower, avatar, color, status, gender, is_fav, is_sponsor);
			}

    	};
    	inforSliderRequest.execute();  
    }
    
    /**
     * Loads the pager pages into images with the info values; the final parameters let the
     * anonymous subclass call this method again with the same values.
     */
    public void loadGalerySlider(final String name, final String flower,final String avatar,final int color){
    	 SliderTopOneRequest sliderTopUserRequest = new SliderTopOneRequest(mViewPager, mIndicator, activity,images,null,String.valueOf(uid),name, flower, avatar, color){

 			@Override
 			protected void doMainFunction() {
 				loadGalerySlider(name, flower, avatar, color);
 				super.doMainFunction();
 			}
 			@Override
 			protected void doCompleteFunction() {
 				// The drop target is attached only after the slider finishes loading, so flowers
 				// can be dropped on the avatar from then on.
 				layoutAvatar.setOnDragListener(new ProfileReceiveFlowerCenterListener(mViewPager,activity, frameSelectFlower, scrollView, txtGiveFlowerIndex, txtGiveFlowerReceiver, txtGiveFlowerPost, metrics, backgroundTranparent,uid));
				super.doCompleteFunction();
 			}
      	 }; 
  		 sliderTopUserRequest.execute();
    }
    /**
     * Builds, but does not post, a step that moves the pager one page forward and wraps from the
     * last page to the first; with size 3, page 2 goes to page 0 and page 1 goes to page 2 with
     * animation. A size of 0 or 1 means the wrap check matches page -1 or 0.
     */
    public void runnable(final int size) {
		this.animateViewPager = new Runnable() {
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
	 * Shows a dialog that the user cannot cancel; OK dismisses it and, when finish is true, also
	 * closes the host activity.
	 */
	public void showAlertDialog(String message, final boolean finish) {
		alertDialog = new AlertDialog.Builder(activity).create();
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
						if (finish)	activity.finish();						
					}
				});
		alertDialog.show();
	}

	@Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        
    }

    /**
     * chuyen don vi tu dp sang px
     * @param dp
     * @return
     */
	public int pxFromDp(final float dp) {
		// The cast truncates, so 15 dp at density 1.5 is 22.5 and gives 22 px.
		return (int)(dp * activity.getResources().getDisplayMetrics().density);
	}

    
    @Override
	public void onClick(View v) {
		// Each click target registered in findViewById maps to one action; any other view id is
		// ignored.
		switch (v.getId()) {
		case R.id.imgSponsor:  
			buttonSponsorOnClick();
			break;
		case R.id.imgAchievement:
			buttonAchieveClick();
			break;
		case R.id.imgGalerry:
			buttonGalerryOnClick();
			break;
		case R.id.imgChat:
			getChatSetting();
			break;
		case R.id.layoutAddFavourite:
			switchFavoriteExecute(uid);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the gallery panel and the action tab and hides the other two panels, and sets the
	 * pressed icon on both the in-header and the top copy of each tab button so the two rows
	 * match.
	 */
	public void buttonGalerryOnClick(){
		contentRaceSponsor.setVisibility(View.GONE);
		tabAction.setVisibility(View.VISIBLE);
		contentRaceArchieve.setVisibility(View.GONE);
		// The gallery panel is made visible in a later message on the main thread, after the rest
		// of this method has run, while the other panels change at once.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				contentListImage.setVisibility(View.VISIBLE);
			}
		});
		imgGallery.setImageResource(R.drawable.btn_gallery_pressed);
		imgGalleryTop.setImageResource(R.drawable.btn_gallery_pressed);
		
		imgSponsor.setImageResource(R.drawable.button_sponsors_normal);
		imgSponsorTop.setImageResource(R.drawable.button_sponsors_normal);
		
		imgAchievement.setImageResource(R.drawable.button_achieve_normal);
		imgAchievementTop.setImageResource(R.drawable.button_achieve_normal);
	}
	
	public void getChatSetting(){
		// The error override passes the message to the host activity's showMessageErrorChat rather
		// than the one in this fragment.
		ChatSettingRequest chatSettingRequest = new ChatSettingRequest(activity, uid,username){
			@Override
			protected void doMainFunction() {
				getChatSetting();
				super.doMainFunction();
			}
			@Override
			protected void showMessageErrorChat(String string) {
				otherProfileActivity.showMessageErrorChat(string);
				super.showMessageErrorChat(string);
			}
		};
		chatSettingRequest.execute();
	}
    /**
     * Places the error bubble from the screen and avatar widths and hides it after 3000 ms. With a
     * width of 1080, avatar 270 and density 3, the right margin is 810 / 8 - 45 = 56 px and the
     * bottom margin 135 px.
     */
    public void showMessageErrorChat(String string){
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.rightMargin = (metrics.widthPixels - avatar_width)/8 - pxFromDp(15);
		params.bottomMargin = avatar_width/2;
		txtErrorFavorite.setText(string);
		layoutMessage.setLayoutParams(params);
		layoutMessage.setVisibility(View.VISIBLE);
		
		// Posted on the current handler field; a later call posts another hide without removing
		// this one.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				layoutMessage.setVisibility(View.GONE);
			}
		}, 3000);
    }
	/**
	 * Asks the host activity for sponsor data only when it reports none fetched yet, then shows
	 * the sponsor panel, hides the others and the action tab, and marks only the sponsor buttons
	 * as pressed.
	 */
	public void buttonSponsorOnClick(){
		if(!otherProfileActivity.isGetSponsor()){
			otherProfileActivity.getSponsor();
		}
		contentRaceSponsor.setVisibility(View.VISIBLE);
		contentListImage.setVisibility(View.GONE);
		contentRaceArchieve.setVisibility(View.GONE);
		tabAction.setVisibility(View.GONE);
		
		imgGallery.setImageResource(R.drawable.btn_gallery_normal);
		imgGalleryTop.setImageResource(R.drawable.btn_gallery_normal);
		
		imgSponsor.setImageResource(R.drawable.button_sponsors_pressed);
		imgSponsorTop.setImageResource(R.drawable.button_sponsors_pressed);
		
		imgAchievement.setImageResource(R.drawable.button_achieve_normal);
		imgAchievementTop.setImageResource(R.drawable.button_achieve_normal);
	}
	
	/**
	 * Like the sponsor tab, but for achievements: the host fetches them only once, and only the
	 * achievement buttons show as pressed.
	 */
	public void buttonAchieveClick(){
		if(!otherProfileActivity.isGetArchieve()){
			otherProfileActivity.getArchieve();
		}
		contentRaceArchieve.setVisibility(View.VISIBLE);
		contentRaceSponsor.setVisibility(View.GONE);
		contentListImage.setVisibility(View.GONE);
		tabAction.setVisibility(View.GONE);
		
		imgGallery.setImageResource(R.drawable.btn_gallery_normal);
		imgGalleryTop.setImageResource(R.drawable.btn_gallery_normal);
		
		imgSponsor.setImageResource(R.drawable.button_sponsors_normal);
		imgSponsorTop.setImageResource(R.drawable.button_sponsors_normal);
		
		imgAchievement.setImageResource(R.drawable.button_achieve_pressed);
		imgAchievementTop.setImageResource(R.drawable.button_achieve_pressed);
	}

	/**
	 * Returns the pixel height of the drawable's bitmap; the cast requires the resource to decode
	 * as a BitmapDrawable.
	 */
	public int horizontal_line_height(){
		BitmapDrawable bd_horizontal_line = (BitmapDrawable) getResources().getDrawable(R.drawable.raceline_horizontal);
		return bd_horizontal_line.getBitmap().getHeight();		
	}
	public int verticle_line_height(){
		BitmapDrawable bd_vertical_line = (BitmapDrawable) getResources().getDrawable(R.drawable.raceline_vertical);
		return bd_vertical_line.getBitmap().getHeight();		
	}
	
	
	/**
	 * Them hoa cho user nay
	 */
	public void doSuccessGiverFlower(String num_flower,boolean favourite) {
    	// Updates the flower count on the info page of the pager, if that page is attached.
    	setUserNumberFlower(num_flower);
    	// A disabled button is the inactive state set for non-favourite, non-sponsor users; after
    	// a successful give it becomes an enabled Favourite button.
    	if(layoutAddFavourite.isEnabled()==false){
    		my_favourite = false;
    		layoutAddFavourite.setBackgroundResource(R.drawable.btn_favourite);
    		layoutAddFavourite.setEnabled(true);
			icoFavourite.setImageResource(R.drawable.ico_favourite);
			txtAddFavourite.setText("Favourite");
    	}
    	// When favourite is false, the tap hint shows for 3000 ms; otherwise a long toast confirms
    	// the give.
    	if(!favourite){
        	layoutTapMessage.setVisibility(View.VISIBLE);
        	handler = new Handler();
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				layoutTapMessage.setVisibility(View.GONE);
    			}
    		}, 3000);
        }
        else{
        	Toast.makeText(activity, "Give flower successfully!", Toast.LENGTH_LONG).show();
        }

	}
	
	/**
	 * Re-reads both tokens from preferences so each request carries the values stored at the time
	 * of the tap, and sends uid with them. my_favourite picks remove or add, and each success
	 * callback flips my_favourite and swaps the background, icon and label to the opposite state.
	 */
	private void switchFavoriteExecute(final int user_id) {
		JSONObject jsonobj = new JSONObject();
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");		
		if (my_favourite) {
			try {
				jsonobj.put("access_token", access_token);
				jsonobj.put("device_token", device_token);
				jsonobj.put("uid", user_id);
				RemoveFavoriteRequest removeFavoriteRequest = new RemoveFavoriteRequest(activity, jsonobj) {
					@Override
					protected void doSuccessFunction(JSONObject json)
							throws JSONException {
						my_favourite = false;
						layoutAddFavourite.setBackgroundResource(R.drawable.btn_favourite);
						icoFavourite.setImageResource(R.drawable.ico_favourite);
						txtAddFavourite.setText("Favourite");
						super.doSuccessFunction(json);
					}					
					@Override
					protected void doMainFunction() {
						// This override sends the toggle for the same user again before the base
						// behaviour runs.
						switchFavoriteExecute(user_id);
						super.doMainFunction();
					}
				};
				removeFavoriteRequest.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!my_favourite) {
			try {
				jsonobj.put("access_token", access_token);
				jsonobj.put("device_token", device_token);
				jsonobj.put("uid", user_id);
				AddFavouriteRequest addFavoriteRequest = new AddFavouriteRequest(activity, jsonobj) {
					@Override
					protected void doSuccessFunction(JSONObject json)
							throws JSONException {
						my_favourite = true;
						layoutAddFavourite.setBackgroundResource(R.drawable.btn_unfavourite);
						icoFavourite.setImageResource(R.drawable.ico_unfavourite);
						txtAddFavourite.setText("Unfavourite");
						super.doSuccessFunction(json);
					}		
					@Override
					protected void doMainFunction() {
						switchFavoriteExecute(user_id);
						super.doMainFunction();
					}
				};
				addFavoriteRequest.execute();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Height in pixels of the sponsor button bitmap, subtracted from twice the avatar width to
	 * size layoutStatus.
	 */
	private int action_height() {
		BitmapDrawable bd_sponsors_normal = (BitmapDrawable) getResources().getDrawable(R.drawable.button_sponsors_normal);
		return bd_sponsors_normal.getBitmap().getHeight();
	}
	
	/**
	 * Writes the count into the R.id.flower view of the info page, whichever child of the pager it
	 * is. While that page is not attached nothing is written.
	 */
	public void setUserNumberFlower(String num_flower){
		// findViewById on the pager searches the pager and all of its attached page views,
		// returning the first match.
		TextView flower = (TextView)mViewPager.findViewById(R.id.flower);
		if (flower != null)
			flower.setText(num_flower);		
	}
	
}
