/*
 * Fetches one list of race standings on a background thread and lays it out as a zigzag ladder.
 * Entry 0 fills a large top slot. Odd entries go to the left column, each with a connector piece
 * in the centre column, and even entries go to the right column, shifted down half a row. The
 * constructor picks the endpoint and scroll mode from the type and derives every size from the
 * screen width and the bitmap sizes of the line drawables. onPreExecute shows a dialog,
 * doInBackground fetches the JSON, onPostExecute closes the dialog and the refresh spinner, and
 * doSuccessFunction rebuilds the views and then starts a gallery request that reads the uid the
 * top entry left in txtUid. Empty protected hooks let a subclass react to scrolling, status taps
 * and empty or non-empty results.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.Class.ReceiveFlowerLeftListener;
import com.welvavik.bloomer.Class.ReceiveFlowerRightListener;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.fragment.SliderFragment;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.welvavik.bloomer.utils.StringUtils;
import com.welvavik.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on fields it does not declare (context, preferences, access_token, device_token), so they
 * come from the request base class.
 */
public class RaceRequest extends AsyncTaskBase {
	/**
	 * Pixel sizes computed once in the constructor; rows, connectors, margins and text sizes are
	 * all built from them so the three columns line up.
	 */
	private int verticle_line = 0,
				verticle_line_real = 0,
				horizontal_line_width = 0,
				horizontal_line = 0,
				avatar_width = 0, 
				btn_status_margin_right = 0,
				frame_item_info = 0,
				name_race_size = 0,				
				rank_race_size = 0,
				max_name = 15;
	
	/**
	 * url is chosen by type; race_id is kept as text because it only goes into the query string;
	 * term is appended to the URL as given, so callers pass it already encoded.
	 */
	private String url, gender, race_id, term;
	LayoutInflater inflater;
	private FrameLayout frameSelectFlower; 
	/**
	 * One of the four TYPE_ constants; it selects the endpoint and, for favourites, the connector
	 * used for the first left row.
	 */
	private int type;
	/**
	 * True only for TYPE_RACE_BY_ME: the scroll target is the signed-in user's own row, and an
	 * empty reply calls showNotHaveRaceMyPosition instead of drawing placeholders.
	 */
	private boolean my_position;
	ImageLoader imageLoader;
	DisplayImageOptions imgOptions;
	ImageLoadingListener imageListener;
	public static final int TYPE_RACE          = 1;
	public static final int TYPE_RACE_BY_ME    = 2;
	public static final int TYPE_RACE_FAVOURITE= 3;
	public static final int TYPE_RACE_SEARCH   = 4;
	private CircleImageView avatarNumberOne;
	private CircleImageView imgAddFavourite;
	private ImageButton btnStatus;
	private TextView nameTop;
	private TextView rankNumberOne;
	private TextView flowerTop;
	LinearLayout listRaceLeft;
	LinearLayout listRaceCenter;
	LinearLayout listRaceRight;
	ScrollView scrollView;
	int screenWidth;
	private TextView txtUid;
	private ViewPager mViewPager;
	private FragmentActivity activity;
	private List<ImageSlider> products;
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * -1 means look for a scroll target while rows are built, 0 means do not scroll, and a
	 * positive value is the pixel offset passed to focusTo. TYPE_RACE sets 0; TYPE_RACE_BY_ME
	 * leaves -1.
	 */
	private int scrollToPosition = -1;
	private int frameLeftWidth;
	private int actionBarHeight;
	/**
	 * Rank of the top entry, compared with the first left entry's rank to pick that row's
	 * connector layout.
	 */
	int rankOne = 0;
	public RaceRequest(Context context,
			String gender,
			int race_id,
			String term,
			FrameLayout frameSelectFlower,
			ImageLoader imageLoader,
			CircleImageView avatarNumberOne,
			CircleImageView imgAddFavourite,
			ImageButton btnStatus,
			TextView nameTop,
			TextView rankNumberOne,
			TextView flowerTop,
			LinearLayout listRaceLeft,
			LinearLayout listRaceCenter,
			LinearLayout listRaceRight,
			ScrollView scrollView,
			int screenWidth,
			TextView txtUid,
			ViewPager mViewPager,
			FragmentActivity activity,
			List<ImageSlider> products,
			SliderFragment sliderFragment,
			Handler handler,
			Runnable animateViewPager,
			boolean stopSliding,
			ImageButton btnPre,
			ImageButton btnNext,
			PullToRefreshScrollView mPullRefreshScrollView,
			int type,
			int frameLeftWidth,
			int actionBarHeight){
		
		this.context = context;
		this.gender  = gender;
		this.race_id = String.valueOf(race_id);
		this.term    = term;
		this.frameSelectFlower = frameSelectFlower;
		this.imageLoader       = imageLoader;
        this.avatarNumberOne = avatarNumberOne;
        this.imgAddFavourite = imgAddFavourite;
        this.btnStatus = btnStatus;
        this.nameTop  = nameTop;
        this.rankNumberOne = rankNumberOne;
        this.flowerTop = flowerTop;
        this.listRaceLeft = listRaceLeft; 
        this.listRaceCenter = listRaceCenter; 
        this.listRaceRight  = listRaceRight;
        this.scrollView = scrollView;
        this.screenWidth = screenWidth;
        this.txtUid = txtUid;
        this.mViewPager = mViewPager;
        this.activity = activity;
        // A fresh list is used rather than the one passed in; it is handed to the gallery request
        // in loadGaleryTopOne.
        this.products = new ArrayList<ImageSlider>();
        this.mPullRefreshScrollView = mPullRefreshScrollView;
		this.type = type;
		switch(this.type){
			case TYPE_RACE:
				this.my_position = false;
				scrollToPosition=0;
				url = Config.PRE_SERVER+"api/race.fetches";
				break;
			case TYPE_RACE_BY_ME:
				this.my_position = true;
				url = Config.PRE_SERVER+"api/race.fetches.byme";
				break;
			case TYPE_RACE_FAVOURITE:
				this.my_position = false;
				scrollToPosition=0;
				url = Config.PRE_SERVER+"api/race.favorites";
				break;
			case TYPE_RACE_SEARCH:
				this.my_position = false;
				// A search term starting with %23 keeps -1, so rows are scanned for a rank equal
				// to the rest of the term; any other term, or none, turns scrolling off.
				if(term==null) {
					scrollToPosition=0;
				} else if(term.startsWith("%23")==false){
					scrollToPosition=0;
				}
				url = Config.PRE_SERVER+"api/race.search";
				break;
		}
		this.frameLeftWidth  = frameLeftWidth;
		this.actionBarHeight = actionBarHeight;
		inflater = LayoutInflater.from(context);
		// The line drawables' bitmap sizes drive the geometry; the casts throw ClassCastException
		// if these resources are not plain bitmaps.
		BitmapDrawable bd_verticle_line = (BitmapDrawable) context.getResources().getDrawable(R.drawable.raceline_vertical);
		BitmapDrawable bd_horizontal_line = (BitmapDrawable) context.getResources().getDrawable(R.drawable.raceline_horizontal);
		BitmapDrawable btn_displaystatus_normal = (BitmapDrawable) context.getResources().getDrawable(R.drawable.btn_displaystatus_normal);
		verticle_line   = bd_verticle_line.getBitmap().getHeight();
		horizontal_line_width = bd_horizontal_line.getBitmap().getWidth();
		horizontal_line       = bd_horizontal_line.getBitmap().getHeight();
		avatar_width    = screenWidth / 4;
		// Half of the left frame's width not taken by the avatar, minus the status button's width;
		// rows apply it only when it is positive.
		btn_status_margin_right = (frameLeftWidth-avatar_width)/2 - btn_displaystatus_normal.getBitmap().getWidth();
		verticle_line_real = (avatar_width - horizontal_line) * 4/5;
		frame_item_info = (horizontal_line + verticle_line_real) * 2 - avatar_width;
		// Text size is a quarter of the smaller of the text area height and the vertical line
		// height, so labels fit either limit.
		name_race_size  = (frame_item_info > verticle_line) ? verticle_line/4 : frame_item_info/4;
		rank_race_size  = name_race_size * 4 / 5;
		max_name = 15;
		
		imageListener = new ImageDisplayListener();	
		// Memory and disk caching avoid refetching avatars on each refresh; RGB_565 stores 2 bytes
		// per pixel instead of 4, with no alpha.
		imgOptions =  new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		// The configuration is built from the application context, not the activity.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
			.build();
		imageLoader.init(config);
		loading = new LoadingDialog(context);
		
	}

	LoadingDialog loading;
	@Override
	protected void onPreExecute() {
		// Shown before the fetch; onPostExecute dismisses it.
		loading.showLoadingDialog();
		super.onPreExecute();
	}
	
	@Override
	protected JSONObject doInBackground(String... arg0) {
		JsonParser jParser = new JsonParser(context);
		// Values are concatenated without encoding, and &term= is added only when term is
		// non-null.
		JSONObject json    = jParser.getJSONFromUrl(
		    url +
			"?access_token=" +
			access_token + 
			"&device_token=" +
			device_token + 
			"&gender=" +
			gender +
			"&irace=" +
			race_id + 
			(term!=null?("&term="+term):"")
		);
		return json;
	}
	
	@Override
    protected void onPostExecute(JSONObject json) {
        loading.dismissLoadingDialog();
        // The dialog and the pull-to-refresh spinner are both closed before the base class
        // receives the result.
        mPullRefreshScrollView.onRefreshComplete();
        super.onPostExecute(json);
    }
	
	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// getJSONArray throws JSONException when races is missing, before any view has been
		// cleared.
		JSONArray races = json.getJSONArray("races");
		int length = races.length();
		// Old rows are removed only when new ones arrived, so a non-empty reply fully replaces the
		// ladder.
		if(length > 0) {
			deleteRace();
			setLayoutNotEmptyRace();
			// Index 0 is the top slot, odd indexes go left and even ones right, so entries 1, 2,
			// 3, 4 land left, right, left, right.
			for(int i=0; i<length; i++) {
				final JSONObject race   = races.getJSONObject(i);
				JSONObject jsonRank = race.getJSONObject("rank");
				// parseColor throws IllegalArgumentException on an unparsable code; -1 is opaque
				// white, which the checks below treat as keeping the layout's own text color.
				final int color = Color.parseColor(jsonRank.getString("color_code"));
				if(i==0) { //Top 1
					final String uid  = race.getString("uid");
					final String name = race.getString("name");
					final String status = race.getString("about_me");
					// The top avatar is 4/3 of a row avatar, e.g. 360 px when avatar_width is 270.
					avatarNumberOne.getLayoutParams().width  = avatar_width * 4 / 3;
					avatarNumberOne.getLayoutParams().height = avatar_width * 4 / 3;
					avatarNumberOne.setBorderColor(color);
					imageLoader.displayImage(race.getString("avatar"), avatarNumberOne, imgOptions, imageListener);
					// loadGaleryTopOne reads the top entry's uid back from this view.
					txtUid.setText(uid);
					
					imgAddFavourite.getLayoutParams().width  = avatar_width * 4 / 3;
					imgAddFavourite.getLayoutParams().height = avatar_width * 4 / 3;
					// A tap hides the add button at once and sends the favourite request; nothing
					// in this class shows the button again.
					imgAddFavourite.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							imgAddFavourite.setVisibility(View.GONE);
							addFavoriteExecute(Integer.parseInt(uid));
						}
					});
				
					// Short name, rank label and flower count are captured for the status popup.
					final String nameFace = StringUtils.getShortString(race.getString("name"), max_name);
					final String raceFace = "#"+jsonRank.getString("rank");
					final String flowerFace = race.getString("num_flower");
					nameTop.setText(StringUtils.getShortString(race.getString("name"), max_name));
					// Sizes are in raw pixels; the top entry's text is
					// 3 px larger than the other rows.
					nameTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, name_race_size+3);
					nameTop.setVisibility(View.VISIBLE);
					// Stored for the connector choice made when i is 1.
					rankOne=jsonRank.getInt("rank");
					rankNumberOne.setText("#"+jsonRank.getString("rank"));
					rankNumberOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, rank_race_size+3);
					rankNumberOne.setVisibility(View.VISIBLE);
					if(color != -1) {
						nameTop.setTextColor(color);
						rankNumberOne.setTextColor(color);
					}
					flowerTop.setVisibility(View.VISIBLE);
					flowerTop.setText(race.getString("num_flower"));
					flowerTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, rank_race_size+3);
					avatarNumberOne.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent modelProfile = new Intent(context, OtherProfileActivity.class);
							modelProfile.putExtra("uid", Integer.parseInt(uid));
							modelProfile.putExtra("name", name);
							context.startActivity(modelProfile);
						}
					});
					// The status button appears only for a non-empty about_me; position 0 and the
					// +3 sizes tell showStatus it is the top entry.
					if(status.length() > 0){
						btnStatus.setVisibility(View.VISIBLE);
						btnStatus.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								showStatus(0, nameFace, name_race_size+3, raceFace, flowerFace, rank_race_size+3, status);
							}
						});
					} else {
						btnStatus.setVisibility(View.GONE);
					}				
				} else if (i%2 == 1) { //Left
					// The left row layout; the right column reuses it too.
					View v = inflater.inflate(R.layout.item_profile_favorite_left, null, false);
					final String name = race.getString("name");
					final String uid  = race.getString("uid");
					final String status = race.getString("about_me");
					CircleImageView avatar = (CircleImageView)v.findViewById(R.id.avatar);
					avatar.getLayoutParams().width = avatar_width;
					avatar.getLayoutParams().height = avatar_width;
					avatar.setBorderColor(color);
					imageLoader.displayImage(race.getString("avatar"), avatar, imgOptions, imageListener);
					// (i-1)/2 is the row index within this column (i=1 gives 0, i=3 gives 1); the
					// listener also gets the full index and the geometry values.
					avatar.setOnDragListener(new ReceiveFlowerLeftListener(context, (i-1)/2, i, uid, frameSelectFlower, scrollView, avatar_width, horizontal_line,  verticle_line, verticle_line_real, frameLeftWidth, actionBarHeight));
					avatar.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent modelProfile = new Intent(context, OtherProfileActivity.class);
							modelProfile.putExtra("uid", Integer.parseInt(uid));
							modelProfile.putExtra("name", name);
							context.startActivity(modelProfile);
						}
					});
					
					// This local shadows the top-slot field, so each row's tap hides its own
					// button.
					final CircleImageView imgAddFavourite = (CircleImageView)v.findViewById(R.id.imgAddFavourite);
					imgAddFavourite.getLayoutParams().width= avatar_width;
					imgAddFavourite.getLayoutParams().height = avatar_width;
					imgAddFavourite.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							imgAddFavourite.setVisibility(View.GONE);
							addFavoriteExecute(Integer.parseInt(uid));
						}
					});
					
					final String nameFace = StringUtils.getShortString(race.getString("name"), max_name);
					final String raceFace = "#"+jsonRank.getString("rank");
					final String flowerFace = race.getString("num_flower");
					TextView txtName = (TextView)v.findViewById(R.id.txtName);
					txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, name_race_size);
					txtName.setText(StringUtils.getShortString(race.getString("name"), max_name));				
					TextView txtRank = (TextView)v.findViewById(R.id.txtRank);				
					txtRank.setText("#"+jsonRank.getString("rank"));
					txtRank.setTextSize(TypedValue.COMPLEX_UNIT_PX, rank_race_size);				
					if(color != -1) {					
						txtName.setTextColor(color);
						txtRank.setTextColor(color);
					}
					TextView txtFlower = (TextView)v.findViewById(R.id.txtFlower);
					txtFlower.setTextSize(TypedValue.COMPLEX_UNIT_PX, rank_race_size);
					txtFlower.setText(race.getString("num_flower"));
					// Each left row is two steps tall, (4+212)*2=432 px in the example, so left
					// rows start at 0, 432, 864.
					if(i == 1) {
						LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(horizontal_line + verticle_line_real) * 2);
						params.topMargin = 0;
						v.setLayoutParams(params);
					}else{
						LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(horizontal_line + verticle_line_real) * 2);
						v.setLayoutParams(params);
					}
					
					final ImageButton btnStatus = (ImageButton)v.findViewById(R.id.btnStatus); 
					final int position = i;
					if(status.length() > 0) {
						btnStatus.setVisibility(View.VISIBLE);
						// A zero or negative margin leaves the button where the layout puts it.
						if(btn_status_margin_right > 0){
							RelativeLayout.LayoutParams paramBtnStatus=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							paramBtnStatus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							paramBtnStatus.rightMargin = btn_status_margin_right;
							btnStatus.setLayoutParams(paramBtnStatus);
						}
						btnStatus.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								showStatus(position, nameFace, name_race_size, raceFace, flowerFace, rank_race_size, status);
							}
						});
					}
					// Runs only while no target has been found; once a match sets a positive
					// offset, later rows skip the check.
					if(scrollToPosition == -1)
						checkScrollToPostition(uid, jsonRank.getString("rank"), position);
					listRaceLeft.addView(v); 
					
					View viewCenter;
					// Only the first left row gets a special connector: the one layout when its
					// rank directly follows the top rank or the list is favourites, otherwise the
					// dot layout. Its upper line is 5/8 of a step, e.g. 212*5/8=132 px.
					if(i == 1) {
						if(jsonRank.getInt("rank") == rankOne+1 || type == RaceRequest.TYPE_RACE_FAVOURITE)
							viewCenter = inflater.inflate(R.layout.item_profile_favorite_left_center_one, null, false);
						else
							viewCenter = inflater.inflate(R.layout.item_profile_favorite_left_center_dot, null, false);
						ImageView verticle_half =(ImageView) viewCenter.findViewById(R.id.verticalLine1);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, verticle_line_real*5/8);
						params.gravity = Gravity.CENTER_HORIZONTAL;
						verticle_half.setLayoutParams(params);
						ImageView verticle = (ImageView)viewCenter.findViewById(R.id.verticalLine2);
						LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, verticle_line_real);
						params2.gravity = Gravity.CENTER_HORIZONTAL;
						verticle.setLayoutParams(params2);
					} else {				
						// Later connectors use two full-step vertical lines.
						viewCenter = inflater.inflate(R.layout.item_profile_favorite_left_center, null, false);
						ImageView verticle1 = (ImageView) viewCenter.findViewById(R.id.verticalLine1);
						ImageView verticle2 = (ImageView) viewCenter.findViewById(R.id.verticalLine2);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, verticle_line_real);
						params.gravity = Gravity.CENTER_HORIZONTAL;
						verticle1.setLayoutParams(params);				
						verticle2.setLayoutParams(params);
					}
					// When the last entry is on the left, the lower line and branch leading onward
					// are hidden; when it is on the right, the previous connector stays whole.
					if(i == length -1) {
						viewCenter.findViewById(R.id.verticalLine2).setVisibility(View.GONE);
						viewCenter.findViewById(R.id.horizontalLine2).setVisibility(View.GONE);
					}
					// One connector per left row keeps the centre column in step with the left
					// column.
					listRaceCenter.addView(viewCenter);
				} else { //Right
					View v = inflater.inflate(R.layout.item_profile_favorite_left, null, false);
					final String name = race.getString("name");
					final String uid  = race.getString("uid");
					final String status = race.getString("about_me");
					CircleImageView avatar = (CircleImageView)v.findViewById(R.id.avatar);
					avatar.getLayoutParams().width = avatar_width;
					avatar.getLayoutParams().height = avatar_width;
					avatar.setBorderColor(color);
					imageLoader.displayImage(race.getString("avatar"), avatar, imgOptions, imageListener);
					// The right listener also gets the screen width and the horizontal line's
					// width.
					avatar.setOnDragListener(new ReceiveFlowerRightListener(context, (i-1)/2, i, uid, screenWidth, frameSelectFlower, scrollView, avatar_width,horizontal_line,  verticle_line, verticle_line_real, horizontal_line_width, frameLeftWidth, actionBarHeight));
					avatar.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent modelProfile = new Intent(context, OtherProfileActivity.class);
							modelProfile.putExtra("uid", Integer.parseInt(uid));
							modelProfile.putExtra("name", name);
							context.startActivity(modelProfile);
						}
					});
					
					final CircleImageView imgAddFavourite = (CircleImageView)v.findViewById(R.id.imgAddFavourite);
					imgAddFavourite.getLayoutParams().width= avatar_width;
					imgAddFavourite.getLayoutParams().height = avatar_width;
					imgAddFavourite.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							imgAddFavourite.setVisibility(View.GONE);
							addFavoriteExecute(Integer.parseInt(uid));
						}
					});
					
					// The first right row is pushed down one step (216 px in the example), half a
					// row, so right rows start at 216, 648 and fall between the left rows.
					if(i == 2){
						LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(horizontal_line + verticle_line_real) * 2);
						params.topMargin = verticle_line_real+horizontal_line;
						v.setLayoutParams(params);
					}else{
						LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(horizontal_line + verticle_line_real) * 2);
						v.setLayoutParams(params);
					}
					
					final String nameFace = StringUtils.getShortString(race.getString("name"), max_name);
					final String raceFace = "#"+jsonRank.getString("rank");
					final String flowerFace = race.getString("num_flower");
					TextView txtName = (TextView)v.findViewById(R.id.txtName);
					txtName.setText(nameFace);
					txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, name_race_size);
					TextView txtRank = (TextView)v.findViewById(R.id.txtRank);
					txtRank.setText(raceFace);
					txtRank.setTextSize(TypedValue.COMPLEX_UNIT_PX, rank_race_size);
					if(color != -1) {					
						txtName.setTextColor(color);
						txtRank.setTextColor(color);
					}
					TextView txtFlower = (TextView)v.findViewById(R.id.txtFlower);
					txtFlower.setTextSize(TypedValue.COMPLEX_UNIT_PX, rank_race_size);
					txtFlower.setText(race.getString("num_flower"));
					
					
					final ImageButton btnStatus = (ImageButton)v.findViewById(R.id.btnStatus);
					final int position = i; 
					if(status.length() > 0) {
						btnStatus.setVisibility(View.VISIBLE);
						if(btn_status_margin_right > 0){
							RelativeLayout.LayoutParams paramBtnStatus=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT);
							paramBtnStatus.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							paramBtnStatus.rightMargin = btn_status_margin_right;
							btnStatus.setLayoutParams(paramBtnStatus);
						}
						btnStatus.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								showStatus(position, nameFace, name_race_size, raceFace, flowerFace, rank_race_size, status);
							}
						});
					}
					
					// Same single-match scan as in the left column.
					if(scrollToPosition == -1)
						checkScrollToPostition(uid, jsonRank.getString("rank"), position);
					
					listRaceRight.addView(v);
				}
			}  
			// Started after the loop because it reads the uid written when i was 0.
			loadGaleryTopOne();
		} else {
			// An empty reply keeps the old rows in my-position mode and hands off to the hook
			// instead.
			if(my_position == false) {
				deleteRace();
				setLayoutEmptyRace();
				setEmptyRace();
			} else {
				showNotHaveRaceMyPosition();
			}	
		}
		// Only a positive offset scrolls; 0 and an unmatched -1 do nothing.
		if(scrollToPosition > 0)
			focusTo(scrollToPosition);
	}
	
	/**
	 * Does nothing here; a subclass can override it to scroll to the given pixel offset.
	 */
	protected void focusTo(int scrollToPosition) {		
	}
	
	private void checkScrollToPostition(String uid, String rank, int position){
		if(my_position){
			// Falls back to "0" when no uid is stored, which matches no row whose uid is a real
			// id.
			String my_id = preferences.getString("uid", "0");
			if(my_id.equals(uid)){
				if(position%2 == 1) {
					scrollToPosition = (screenWidth*14/15 + pxFromDp(5)+verticle_line+(position-1)*(horizontal_line+verticle_line_real));
				} else {
					scrollToPosition = (screenWidth*14/15 + pxFromDp(5)+verticle_line+(position-2)*(horizontal_line+verticle_line_real)+verticle_line_real+horizontal_line);
				} 
			}
		}else{
			// Drops the three-character %23 prefix and compares the rest with the row's rank text.
			// Of the four types, only a search whose term starts that way reaches here.
			String rank_search = term.substring(3);
			if(rank_search.equals(rank)){
				if(position%2 == 1) {
					scrollToPosition = (screenWidth*14/15 + pxFromDp(5)+verticle_line+(position-1)*(horizontal_line+verticle_line_real));
				} else {
					scrollToPosition = (screenWidth*14/15 + pxFromDp(5)+verticle_line+(position-2)*(horizontal_line+verticle_line_real)+verticle_line_real+horizontal_line);
				} 
			}
		}
	}
	
	/**
	 * Does nothing here; called when the signed-in user's list comes back empty.
	 */
	protected void showNotHaveRaceMyPosition() {		
	}

	/**
	 * Clears all three columns and the top slot's image and texts, so no stale uid stays in
	 * txtUid.
	 */
	private void deleteRace(){
		if(listRaceLeft.getChildCount() > 0)
			listRaceLeft.removeAllViews();
		if(listRaceCenter.getChildCount() > 0)
			listRaceCenter.removeAllViews();
		if(listRaceRight.getChildCount() > 0)
			listRaceRight.removeAllViews();		
		avatarNumberOne.setImageDrawable(null);
		txtUid.setText(null);
		rankNumberOne.setText(null);
		nameTop.setText(null);
		flowerTop.setText(null);
	}
	
	/**
	 * Shows placeholders in place of a list: a missing first-prize image, and one missing row in
	 * each column.
	 */
	private void setEmptyRace(){		
		// Removing the adapter clears the top entry's gallery.
		mViewPager.setAdapter(null);
		avatarNumberOne.setImageResource(R.drawable.first_prize_missing);
		avatarNumberOne.getLayoutParams().width  = avatar_width * 4 / 3;
		avatarNumberOne.getLayoutParams().height = avatar_width * 4 / 3;
		avatarNumberOne.setBorderColor(Color.parseColor("#9DA6B3"));
        btnStatus.setVisibility(View.GONE);
        nameTop.setVisibility(View.GONE);
        rankNumberOne.setVisibility(View.GONE);
        flowerTop.setVisibility(View.GONE);
        txtUid.setText(null);
        
		// Placeholder rows use the same geometry as real rows so the ladder shape stays the same.
		View viewLeft = inflater.inflate(R.layout.item_profile_favorite_left, null, false);
		CircleImageView avatarLeft = (CircleImageView)viewLeft.findViewById(R.id.avatar);
		avatarLeft.getLayoutParams().width = avatar_width;
		avatarLeft.getLayoutParams().height = avatar_width;
		avatarLeft.setImageResource(R.drawable.n_prize_missing);
		TextView txtNameLeft = (TextView)viewLeft.findViewById(R.id.txtName);
		txtNameLeft.setVisibility(View.GONE);
		TextView txtRankLeft = (TextView)viewLeft.findViewById(R.id.txtRank);
		txtRankLeft.setVisibility(View.GONE);
		TextView txtFlower = (TextView)viewLeft.findViewById(R.id.txtFlower);
		txtFlower.setVisibility(View.GONE);
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(horizontal_line + verticle_line_real) * 2);
		params.topMargin = 0;
		viewLeft.setLayoutParams(params);
		listRaceLeft.addView(viewLeft); 
		

		View viewCenter = inflater.inflate(R.layout.item_profile_favorite_left_center_one, null, false);
		ImageView verticle_half =(ImageView) viewCenter.findViewById(R.id.verticalLine1);
		LinearLayout.LayoutParams paramsVerticleHalf = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, verticle_line_real*5/8);
		paramsVerticleHalf.gravity = Gravity.CENTER_HORIZONTAL;
		verticle_half.setLayoutParams(paramsVerticleHalf);
		ImageView verticle = (ImageView)viewCenter.findViewById(R.id.verticalLine2);
		LinearLayout.LayoutParams paramsVerticle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, verticle_line_real);
		paramsVerticle.gravity = Gravity.CENTER_HORIZONTAL;
		verticle.setLayoutParams(paramsVerticle);
		listRaceCenter.addView(viewCenter);
		
		
		View viewRight = inflater.inflate(R.layout.item_profile_favorite_left, null, false);
		CircleImageView avatarRight = (CircleImageView)viewRight.findViewById(R.id.avatar);
		avatarRight.getLayoutParams().width = avatar_width;
		avatarRight.getLayoutParams().height = avatar_width;
		avatarRight.setImageResource(R.drawable.n_prize_missing);
		LinearLayout.LayoutParams paramsViewRight=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(horizontal_line + verticle_line_real) * 2);
		// Same half-row offset as a real first right row.
		paramsViewRight.topMargin = verticle_line_real+horizontal_line;
		viewRight.setLayoutParams(paramsViewRight);
		TextView txtNameRight = (TextView)viewRight.findViewById(R.id.txtName);
		txtNameRight.setVisibility(View.GONE);
		TextView txtRankRight = (TextView)viewRight.findViewById(R.id.txtRank);
		txtRankRight.setVisibility(View.GONE);
		TextView txtFlowerRight = (TextView)viewRight.findViewById(R.id.txtFlower);
		txtFlowerRight.setVisibility(View.GONE);
		listRaceRight.addView(viewRight);
	}
	
	/**
	 * Reads the uid from txtUid, so it must run after the top entry is filled. The override calls
	 * this method again before the base doMainFunction.
	 */
	protected void loadGaleryTopOne() {
		SliderTopOneRequest sliderTopOneRequest = new SliderTopOneRequest(mViewPager, null, activity, products, avatarNumberOne, txtUid.getText().toString(), null, null, null, 0) {
			@Override
			protected void doMainFunction() {
				loadGaleryTopOne();
				super.doMainFunction();
			}
		};
		sliderTopOneRequest.execute(new String[0]);
	}
    
	/**
	 * The override calls this method again for the same user before the base doMainFunction.
	 */
	private void addFavoriteExecute(final int user_id) {
		try { 
			AddFavouriteRequest addFavoriteRequest = new AddFavouriteRequest(context, user_id){
				@Override
				protected void doMainFunction() {
					addFavoriteExecute(user_id);
					super.doMainFunction();
				}
			};
			addFavoriteRequest.execute(new String[0]);
		} catch (JSONException e) {
			// A JSONException from building the request is only printed, and no request is sent.
			e.printStackTrace();	
		}
	}
		
	/**
	 * Does nothing here; called after old rows are cleared and before new ones are built.
	 */
	protected void setLayoutNotEmptyRace() {		
	}

	/**
	 * Does nothing here; called on an empty reply outside my-position mode, before the
	 * placeholders are drawn.
	 */
	protected void setLayoutEmptyRace() {		
	}

	/**
	 * Truncates toward zero: 5 dp at density 2.75 gives 13 px.
	 */
	public int pxFromDp(final float dp) {
	    return (int) (dp * context.getResources().getDisplayMetrics().density);
	}
	
	/**
	 * Does nothing here; status buttons call it with the row index, the labels, the text sizes to
	 * use and the about_me text.
	 */
	protected void showStatus(int position, String name, int name_size, String rank, String flower, int rank_size, String status){
	}
	
}
