/*
 * Fragment that builds the top of a race screen: an image ViewPager, the number-one avatar with
 * its name, rank and flower count, an empty-race placeholder and a short-lived error banner. The
 * host's race columns, scroll views and flower-selection frame come in through the constructor,
 * while onCreate and onCreateView size the fragment's own views from the screen width. updateRace
 * sets the host RaceActivity's mode button images, then hands the views and shared state to a
 * RaceRequest and executes it, and the request's callbacks come back here. handler and
 * animateViewPager are passed to the request as they stand at that moment, so runnable must run
 * first for them to be non-null.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.Class.ReceiveFlowerCenterListener;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.RaceActivity;
import com.welvavik.bloomer.request.RaceRequest;
import com.welvavik.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SliderFragment extends Fragment 
{
	private ViewPager mViewPager;
	DisplayMetrics metrics;
	private LinearLayout layoutInfoTopOne;
	private FrameLayout frameSelectFlower;
	private Handler handler;
	private TextView nameTop;
	private TextView rankNumberOne;
	public TextView flowerTop;
	private TextView txtUid;
	private LinearLayout layoutPosition;
	private LinearLayout layoutMessageError;
	LinearLayout listRaceLeft, listRaceCenter, listRaceRight;
	private Context context;
	public CircleImageView avatarNumberOne;
	public CircleImageView imgAddFavourite;
	private ImageButton btnStatus;
	private ImageButton btnPre;
	private ImageButton btnNext;
	private ScrollView scrollView;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private Runnable animateViewPager;
	List<ImageSlider> products;
	public static final String ARG_ITEM_ID = "home_fragment";
	String message;
	FragmentActivity activity;
	RaceActivity raceActivity;
	int avatar_top_width;
	int avatar_width;
	AlertDialog alertDialog;
	
	ImageLoader imageLoader = ImageLoader.getInstance(); 
	/**
	 * Read by the slide task on each run, so setting it true halts page changes without removing
	 * posted tasks.
	 */
	boolean stopSliding = false;
	SharedPreferences sharedpreferences;
	int frameLeftWidth = 0;
	int actionBarHeight = 0;
	LinearLayout layoutEmptyRace;
	LinearLayout frameInfoTopOne;
	
	public SliderFragment()
	{}
	
	/**
	 * Stores the host's views for later requests, and context is what pxFromDp reads, so a
	 * fragment built with the empty constructor has no context for it. The frameLeftWidth passed
	 * here is replaced in onCreate.
	 */
	public SliderFragment(Context context, String access_token, String device_token, FrameLayout frameSelectFlower, LinearLayout listRaceLeft, LinearLayout listRaceCenter, LinearLayout listRaceRight, ScrollView scrollView, PullToRefreshScrollView mPullRefreshScrollView, int frameLeftWidth, int actionBarHeight)
	{
		this.context = context;
		
		this.frameSelectFlower = frameSelectFlower;
		this.listRaceLeft = listRaceLeft;
		this.listRaceCenter = listRaceCenter;
		this.listRaceRight = listRaceRight;
		this.scrollView = scrollView;
		this.mPullRefreshScrollView = mPullRefreshScrollView;
		this.frameLeftWidth = frameLeftWidth;
		this.actionBarHeight = actionBarHeight;
	}
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
               
        this.activity = getActivity();
        raceActivity = (RaceActivity) activity;
		metrics = new DisplayMetrics();
		// metrics must be filled here because onCreateView and updateRace both read widthPixels,
		// and Android calls onCreate before onCreateView.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Half the screen width less the horizontal line bitmap's width; for example, 1080 px wide
		// with a 40 px line gives 540 - 40 = 500.
		frameLeftWidth = metrics.widthPixels/2 - horizontal_line_width();
		  
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    }
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	View mView = inflater.inflate(R.layout.fragment_slider, container, false);
    	// Calls the private helper below, not View.findViewById; it binds and sizes every view the
    	// callbacks and requests use.
    	findViewById(mView);   
        
        return mView;
    }
	
	/**
	 * Does nothing when id is -1. Otherwise the request type is picked by priority: favourite race
	 * gives 3, else my position gives 2, else a non-null term gives 4, else the default 1 for top
	 * three. A gender of "0" selects the male image and any other value the female one; gender
	 * must not be null.
	 */
	@SuppressWarnings("deprecation")
	public void updateRace(final String gender, final int id, final String term, final boolean my_position, final boolean change_gender, final boolean race_favourite, final boolean race_favourite_before)
	{
		if(id != -1)
		{
			int type = 1;
			
			if(gender.equals("0"))
				raceActivity.setChangeGenderImageResource(R.drawable.btn_malerace_pressed);
			else
				raceActivity.setChangeGenderImageResource(R.drawable.btn_femalerace_pressed);
			
      		if(race_favourite)
      		{
      			 raceActivity.setTopThreeImageResource(R.drawable.btn_top3_normal);
     			 raceActivity.setMyPositionImageResource(R.drawable.btn_spotmyrank_normal);
     			 raceActivity.setRaceFavoriteImageResource(R.drawable.btn_favourite_race_pressed);
      			 type = 3;
      		}
      		else if(my_position)
      		{
      			raceActivity.setTopThreeImageResource(R.drawable.btn_top3_normal);
     			 raceActivity.setMyPositionImageResource(R.drawable.btn_spotmyrank_pressed);
     			 raceActivity.setRaceFavoriteImageResource(R.drawable.btn_favourite_race_normal);
      			type = 2;
      		}
      		else
      		{
      			raceActivity.setMyPositionImageResource(R.drawable.btn_spotmyrank_normal);
      			raceActivity.setRaceFavoriteImageResource(R.drawable.btn_favourite_race_normal);
      			
      			if(term != null)
      			{
      				raceActivity.setTopThreeImageResource(R.drawable.btn_top3_normal);
          			type = 4;
      			}
      			else
      				raceActivity.setTopThreeImageResource(R.drawable.btn_top3_pressed);
      		}
			
			// Primitive arguments such as stopSliding are copied by value, so the request sees
			// only their values at this moment, not later changes to the fields.
			RaceRequest raceRequest =  new RaceRequest(context, gender, id, term, frameSelectFlower,
					imageLoader, avatarNumberOne, imgAddFavourite, 
					btnStatus, nameTop, rankNumberOne, flowerTop,
					listRaceLeft, listRaceCenter, listRaceRight,
					scrollView, metrics.widthPixels, txtUid, mViewPager, activity,
					products, SliderFragment.this, handler, animateViewPager, stopSliding,
					btnPre, btnNext,
					mPullRefreshScrollView, type, frameLeftWidth, actionBarHeight)
			{
				// Starts a new updateRace with the exact arguments of this call before running the
				// base behaviour.
				@Override
				protected void doMainFunction() {
					
					SliderFragment.this.updateRace(gender, id, term, my_position, change_gender, race_favourite, race_favourite_before);
					super.doMainFunction();
				};
				@Override
				protected void setLayoutEmptyRace()
				{
					((RaceActivity)SliderFragment.this.activity).setlayoutEmptyRace();
					
					// layoutEmptyRace is bound in findViewById, so this callback needs the
					// fragment's view to have been created.
					layoutEmptyRace.setVisibility(View.VISIBLE);
				};
				
				@Override
				protected void setLayoutNotEmptyRace()
				{
					((RaceActivity)SliderFragment.this.activity).setlayoutNotEmptyRace();
					
					layoutEmptyRace.setVisibility(View.GONE);
				};
				
				// When change_gender is set, the activity's gender and its image are switched to
				// the opposite of the gender that was requested. My-position mode is then cleared,
				// and the buttons fall back to the favourite race or to top three depending on
				// race_favourite_before.
				@Override
	      		protected void showNotHaveRaceMyPosition()
				{
					if(change_gender)
					{
						if(gender.equals("0"))
						{
							raceActivity.setChangeGenderImageResource(R.drawable.btn_femalerace_pressed);
			      			raceActivity.setGender("1");
						}
						else
						{
							raceActivity.setChangeGenderImageResource(R.drawable.btn_malerace_pressed);
							raceActivity.setGender("0");
						}
					}
					
					raceActivity.setMyPosition(false);
					
					if(race_favourite_before)
					{
						raceActivity.setMyPositionImageResource(R.drawable.btn_spotmyrank_normal);
		     			raceActivity.setRaceFavoriteImageResource(R.drawable.btn_favourite_race_pressed);
					}
					else
					{
						raceActivity.setTopThreeImageResource(R.drawable.btn_top3_pressed);
						raceActivity.setMyPositionImageResource(R.drawable.btn_spotmyrank_normal);
					}
					
					// runnable normally creates the handler, so one is made here if the request
					// runs before it.
					if(SliderFragment.this.handler == null)
	 		  			SliderFragment.this.handler = new Handler();
					
					layoutMessageError.setVisibility(View.VISIBLE);
	  		      		
		      		// Hides the banner 3000 ms later; each call posts its own hide, so an early
		      		// hide can cut short a banner shown again just after.
		      		SliderFragment.this.handler.postDelayed(new Runnable() 
		      		{
				     	 @Override
				    	 public void run()
				    	 {
				     		layoutMessageError.setVisibility(View.GONE);
				    	 }
		      		}, 3000);
	      		}
				
				@Override
				protected void showStatus(int position, String name,
						int name_size, String rank, String flower,
						int rank_size, String status) {
					
					raceActivity.showStatus(position, name, name_size, rank, flower, rank_size, status);
				}
				
				@Override
				protected void focusTo(int scrollToPosition) {
					
					// Scrolls the ScrollView inside the pull-to-refresh wrapper to the given y
					// offset, keeping x at 0.
					SliderFragment.this.mPullRefreshScrollView.getRefreshableView().scrollTo(0, scrollToPosition);
					super.focusTo(scrollToPosition);
				}
			};
			
			raceRequest.execute();	
		}
	}
	
	/**
	 * Sizes come from the screen width; at 1080 px the avatar is 270 and the top avatar 360. The
	 * pager and empty-race layouts use RelativeLayout params and the info block uses LinearLayout
	 * params, so each must sit in a parent of that type.
	 */
	private void findViewById(View mView)
	{
		avatar_width = metrics.widthPixels/4;
		avatar_top_width = metrics.widthPixels/3;
		
		mViewPager = (ViewPager) mView.findViewById(R.id.view_pager);
		// Pager height is 3/5 of the width, 648 px at a width of 1080.
		mViewPager.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, metrics.widthPixels * 3/5));
		btnStatus = (ImageButton) mView.findViewById(R.id.btnStatus);
		nameTop = (TextView) mView.findViewById(R.id.nameNumberOne);
		rankNumberOne = (TextView) mView.findViewById(R.id.rankNumberOne);
		flowerTop = (TextView) mView.findViewById(R.id.flowerTop);
		txtUid = (TextView) mView.findViewById(R.id.txtUid);
		
		avatarNumberOne = (CircleImageView) mView.findViewById(R.id.avatarNumberOne);
		imgAddFavourite = (CircleImageView) mView.findViewById(R.id.imgAddFavourite);
		
		layoutInfoTopOne = (LinearLayout) mView.findViewById(R.id.layoutInfoTopOne);
		LinearLayout.LayoutParams paramsLayoutInfoTopOne = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, avatar_top_width * 2 + verticle_line_height());
		// With integer math, 270 * 12 / 5 = 648, the same as the pager height at 1080 px, so the
		// info block starts 5 dp below the pager there.
		paramsLayoutInfoTopOne.topMargin = avatar_width * 12/5 + pxFromDp(5);
		layoutInfoTopOne.setLayoutParams(paramsLayoutInfoTopOne);
		
		layoutEmptyRace = (LinearLayout) mView.findViewById(R.id.layoutEmptyRace);
		layoutEmptyRace.setLayoutParams(new RelativeLayout.LayoutParams(metrics.widthPixels, metrics.widthPixels * 3/5));
		
		// Takes frameLeftWidth as computed in onCreate, since onCreateView runs after it.
		avatarNumberOne.setOnDragListener(new ReceiveFlowerCenterListener(context, frameSelectFlower, txtUid, metrics, frameLeftWidth, avatar_top_width, scrollView, actionBarHeight));
		
		
		layoutMessageError = (LinearLayout) mView.findViewById(R.id.layoutMessageError);
	}
	
	/**
	 * Replaces any earlier handler. The task moves one page per run, jumping from the last page,
	 * size - 1, back to 0 without animation, so with size 3 the pages go 0, 1, 2, 0. It does not
	 * repost itself, so each step happens only when something posts it.
	 */
	public void runnable(final int size)
	{
		handler = new Handler();
    	animateViewPager = new Runnable() 
    	{
		    	    	
	    	@Override
	    	public void run()
	    	{
	    		if(!stopSliding)
	    		{
		    		if (mViewPager.getCurrentItem() == size - 1) 
		    		{
		    			mViewPager.setCurrentItem(0);
		    		} 
		    		else 
		    		{
		    			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
		    		}
	    		}
	    	}
		};
    }
    
    /**
     * The dialog cannot be cancelled by back or by touching outside, so OK is its only way out;
     * with finish set, the activity closes after the dismissal.
     */
    public void showAlertDialog(String message, final boolean finish)
  	{
    	alertDialog = new AlertDialog.Builder(activity).create();
    			
    	alertDialog.setMessage(message);
    	alertDialog.setCancelable(false);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,  "OK",
    	 new DialogInterface.OnClickListener()
    	 {
    	    public void onClick(DialogInterface dialog, int which)
    	    {
    	       dialog.dismiss();
    	       
    	       if(finish)
    	    	   activity.finish();
    	    }
    	 });
		alertDialog.show();
  }
    @Override
   	public void onSaveInstanceState(Bundle outState)
    {
       super.onSaveInstanceState(outState);
   	}
    
    public int pxFromDp(final float dp)
    {
    	// Multiplies by the density and truncates, so 5 dp is 15 px at density 3.0 and 7 px at
    	// density 1.5.
    	return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
    
	public int horizontal_line_width()
	{
		// The cast needs the resource to be a bitmap drawable and throws ClassCastException
		// otherwise; the width is that of the bitmap as loaded for this screen density.
		BitmapDrawable bd_horizontal_line = (BitmapDrawable) this.getResources().getDrawable(R.drawable.raceline_horizontal);
		return bd_horizontal_line.getBitmap().getWidth();
	}
	
	public int horizontal_line_height()
	{
		BitmapDrawable bd_horizontal_line = (BitmapDrawable) this.getResources().getDrawable(R.drawable.raceline_horizontal);
		return bd_horizontal_line.getBitmap().getHeight();
	}
	
	public int verticle_line_height()
	{
		// Its height is added to twice the top avatar width to give the info block's height.
		BitmapDrawable bd_vertical_line = (BitmapDrawable) this.getResources().getDrawable(R.drawable.raceline_vertical);
		return bd_vertical_line.getBitmap().getHeight();
	}
}
