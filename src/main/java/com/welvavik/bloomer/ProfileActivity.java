/*
 * Shows one user's profile and a paged feed of their posts in a grid or a list, and lets the
 * viewer send flowers to that user or to one of the posts. onCreate wires the views, the two
 * adapters that share arrayFace, and a scroll listener. onResume, and reaching the bottom of the
 * scroll view, each send a PostThumbUserRequest whose results come back through updateList, which
 * appends to arrayFace. The loading dialog shown in onResume is dismissed only once both
 * setUpdatedProfile and setUpdatedList have run since that resume. A gift is built as JSON in
 * onClick from the receiver, post and index held in three text views, sent with
 * ListGiveFlowerRequest, and the picker is then closed by hideFrameSelectFlower.
 */
package com.welvavik.bloomer;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.ButtonGiveFlowerClickListener;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.FrameProfileReceiveFlowerListener;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.adapter.ListFacesProfileAdapter;
import com.welvavik.bloomer.adapter.ThumbFacesProfileAdapter;
import com.welvavik.bloomer.request.ListGiveFlowerRequest;
import com.welvavik.bloomer.request.PostThumbUserRequest;
import com.welvavik.bloomer.request.ProfileUserRequest;
import com.welvavik.bloomer.utils.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends DefaultAuthActivity implements View.OnClickListener{
	Bundle extras;
	LoadingDialog loading;
	DisplayMetrics metrics;
	SharedPreferences sharedpreferences;
	private String access_token;
	
    private LinearLayout mainContent;
    private GridView gridView;
    private ListView listView;
    private ImageButton btnExplore, btnFavorite, btnGridView, btnListView;
    private LinearLayout frameProfileInfo;
    private TextView profileUserName, profileRank, profileLiving, profileSponsor, profileFlower, txtThank, txtNumberFlower, txtAction,
    txtGiveFlowerReceiver, txtGiveFlowerPost, txtGiveFlowerIndex, txtMessage;
    private EditText profileAboutMe, edInsertFlower;
    private ImageView profileAvatar;
    
    private ImageButton btnGiveFlower;
    private ImageButton btnGiveFlowerFive, btnGiveFlowerTen, btnGiveFlowerTwentyFive, btnGiveFlowerCustom, insertFlowerCancel, insertFlowerSubmit;
    private RelativeLayout frameInsertFlower;
    private FrameLayout frameSelectFlower, frameGiveFlowerNotEnough, backgroundTranparent;
    private Boolean myProfile;
    private Boolean updatedProfile;
    private Boolean updatedList;
    private ScrollView scrollView;
    
    /**
     * Time in milliseconds of the last page that came back empty. The starting value 0 lets the
     * first bottom-of-scroll load run at once, while an empty page blocks scroll loads for the
     * next 180000 ms.
     */
    private long lastUpdated = 0;
    /**
     * Set to true just before a page request is sent and reset in updateList. While it is true,
     * both load paths skip sending, so a second page request cannot start while one is pending.
     */
    private Boolean update_loading = false; 
    
    private ImageButton btnBack;
    
    /**
     * Created along with the activity on the main thread, it stagger-posts the four option
     * animations in annimationGiveFlower.
     */
    final Handler handler = new Handler();
    
    /**
     * The same list backs both adapters, so the grid and the list always hold the same items. In
     * this class it only grows, by one page appended per updateList.
     */
    private ArrayList<Face> arrayFace;
    
    private ListFacesProfileAdapter listFaceAdapter;
    private ThumbFacesProfileAdapter thumbFaceAdapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
	
		// Keeps the keyboard hidden on entry, even though profileAboutMe is an editable field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar_profile);
        
        View actionBarView = getSupportActionBar().getCustomView();  
        findViewActionBar(actionBarView);
		
		extras = getIntent().getExtras();
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		
		access_token = sharedpreferences.getString("access_token", "");
		txtNumberFlower = (TextView)findViewById(R.id.txtNumberFlower);
		// The flower count is stored as a string, with "0" when absent. onResume reads it again,
		// so a count changed on another screen shows on return.
		txtNumberFlower.setText(sharedpreferences.getString("num_flower", "0"));
		
		mainContent = (LinearLayout)findViewById(R.id.mainContent);
		gridView = (GridView)findViewById(R.id.gridView);
		listView = (ListView)findViewById(R.id.listView);
		
		frameSelectFlower = (FrameLayout)findViewById(R.id.frameSelectFlower);
		// The picker is a square a third of the screen width wide, for example 360 by 360 px on a
		// 1080 px wide screen. It starts invisible.
		frameSelectFlower.getLayoutParams().height = metrics.widthPixels/3;
		frameSelectFlower.getLayoutParams().width = metrics.widthPixels/3;
		frameSelectFlower.setVisibility(View.INVISIBLE);
		
		backgroundTranparent = (FrameLayout)findViewById(R.id.backgroundTranparent);
		backgroundTranparent.setOnClickListener(this);
		
		btnGiveFlower = (ImageButton)findViewById(R.id.btnGiveFlower);
		
		btnGiveFlowerFive = (ImageButton)findViewById(R.id.btnGiveFlowerFive);
		btnGiveFlowerFive.setOnClickListener(this);
		btnGiveFlowerTen = (ImageButton)findViewById(R.id.btnGiveFlowerTen);
		btnGiveFlowerTen.setOnClickListener(this);
		btnGiveFlowerTwentyFive = (ImageButton)findViewById(R.id.btnGiveFlowerTwentyFive);
		btnGiveFlowerTwentyFive.setOnClickListener(this);
		btnGiveFlowerCustom = (ImageButton)findViewById(R.id.btnGiveFlowerCustom);
		btnGiveFlowerCustom.setOnClickListener(this);
		
		txtGiveFlowerReceiver = (TextView)findViewById(R.id.txtGiveFlowerReceiver);
		txtGiveFlowerPost = (TextView)findViewById(R.id.txtGiveFlowerPost);
		txtGiveFlowerIndex = (TextView)findViewById(R.id.txtGiveFlowerIndex);
		txtThank = (TextView)findViewById(R.id.txtThank);
		
		frameGiveFlowerNotEnough = (FrameLayout)findViewById(R.id.frameGiveFlowerNotEnough);
		txtMessage = (TextView)findViewById(R.id.txtMessage);
		// The message is capped to the bitmap's size less 10dp in width and 30dp in height; at
		// density 2.0 that is 20 px and 60 px less than the bitmap.
		BitmapDrawable not_enough_flower = (BitmapDrawable)getResources().getDrawable(R.drawable.not_enough_flower);
		// Set padding background
		txtMessage.setMaxWidth(not_enough_flower.getBitmap().getWidth() - pxFromDp(10));
		txtMessage.setMaxHeight(not_enough_flower.getBitmap().getHeight() - pxFromDp(30));
				
		frameInsertFlower = (RelativeLayout)findViewById(R.id.frameInsertFlower);
		
		insertFlowerCancel = (ImageButton)findViewById(R.id.insertFlowerCancel);
		insertFlowerCancel.setOnClickListener(this);
		insertFlowerSubmit = (ImageButton)findViewById(R.id.insertFlowerSubmit);
		insertFlowerSubmit.setOnClickListener(this);
		
		edInsertFlower = (EditText)findViewById(R.id.edInsertFlower);
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		
		btnExplore = (ImageButton)findViewById(R.id.btnExplore);
		btnExplore.setOnClickListener(this);
		btnFavorite = (ImageButton)findViewById(R.id.btnFavorite);
		btnFavorite.setOnClickListener(this);
		
		profileUserName = (TextView)findViewById(R.id.profileUserName);
		profileRank = (TextView)findViewById(R.id.profileRank);
		profileAboutMe = (EditText)findViewById(R.id.profileAboutMe);
		profileLiving = (TextView)findViewById(R.id.profileLiving);
		profileSponsor = (TextView)findViewById(R.id.profileSponsor);
		profileFlower = (TextView)findViewById(R.id.profileFlower);
		
		frameProfileInfo = (LinearLayout)findViewById(R.id.frameProfileInfo);
		frameProfileInfo.setOnDragListener(new FrameProfileReceiveFlowerListener(this, extras.getInt("uid"), frameSelectFlower, scrollView, metrics.heightPixels));

		profileAvatar = (ImageView)findViewById(R.id.profileAvatar);
		
		btnGridView = (ImageButton)findViewById(R.id.btnGridView);
		btnGridView.setOnClickListener(this);
		btnListView = (ImageButton)findViewById(R.id.btnListView);
		btnListView.setOnClickListener(this);
				
		txtAction = (TextView)findViewById(R.id.txtAction);
		// The profile is the viewer's own when the uid passed in the intent equals the stored uid.
		// With no stored uid the default "0" applies, so only uid 0 would match. Only the own
		// profile offers uploading, and only other users' profiles wire the give-flower button.
		if (extras.getInt("uid") == Integer.parseInt(sharedpreferences.getString("uid", "0"))){
			txtAction.setText("Upload Pictures");
			Drawable img = this.getResources().getDrawable( R.drawable.ico_flipcamera );
			txtAction.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null);
			
			txtAction.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	Intent uploadPicture = new Intent(ProfileActivity.this, UploadImageActivity.class);
			    	startActivity(uploadPicture);
			    }
			});
		}
		else {
			btnGiveFlower.setTag("");
			btnGiveFlower.setOnTouchListener(new ButtonGiveFlowerClickListener(backgroundTranparent, btnGiveFlower, frameSelectFlower));
		}
		
		loading = new LoadingDialog(this);
		
		arrayFace = new ArrayList<Face>();
		thumbFaceAdapter = new ThumbFacesProfileAdapter(this, R.layout.item_thumb_face, arrayFace, frameSelectFlower, gridView, scrollView, backgroundTranparent);
		gridView.setAdapter(thumbFaceAdapter);
		// The profile header stands where the other profiles have their slider, above the list.
		listFaceAdapter = new ListFacesProfileAdapter(this, R.layout.item_list_face_profile, arrayFace, frameSelectFlower, listView, gridView, scrollView, frameProfileInfo, backgroundTranparent, sharedpreferences.getString("uid", "0"), metrics);
		listView.setAdapter(listFaceAdapter);
		
		// Fires a page load once the scroll view is within 10 px of the content's bottom. For
		// example, with content 3000 px tall, a scroll view 1500 px tall and scrollY 1492, the gap
		// is 8 px, which is at most 10, so it loads.
		ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener(){
			@Override
			public void onScrollChanged() {
				if (!update_loading){
					if (mainContent.getMeasuredHeight() - scrollView.getMeasuredHeight() - scrollView.getScrollY() <= 10) {
						// lastUpdated changes only when a page comes back empty. Until then this
						// test always passes, and after that it lets another load through only
						// 180000 ms later.
						if ((System.currentTimeMillis()-lastUpdated) > 180000){
							update_loading = true;
						    loading.showLoadingDialog();
						    
						    // The last loaded post id goes with the current item count as the
						    // position to continue from. It is an empty string when nothing is
						    // loaded yet.
						    String post_id = "";
							if (!arrayFace.isEmpty()){
								 Face face = arrayFace.get(arrayFace.size()-1);
								post_id = face.getPostId();
							}
						    PostThumbUserRequest postThumbUserRequest = new PostThumbUserRequest(ProfileActivity.this, extras.getInt("uid"), thumbFaceAdapter.getCount(), getMaxONScreen(), post_id);
							postThumbUserRequest.execute();
						}
					}
				}
			}
		};
		
		// The scroll listener is attached lazily on the first touch, and attached again to a fresh
		// observer when the saved one is no longer alive, because a dead ViewTreeObserver cannot
		// be used. Returning false leaves the touch to the ScrollView so it still scrolls.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			private ViewTreeObserver observer;
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        if (observer == null) {
		        	observer = scrollView.getViewTreeObserver();
		        	observer.addOnScrollChangedListener(onScrollChangedListener);
		        }
		        else if (!observer.isAlive()) {
		        	scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
		           	observer = scrollView.getViewTreeObserver();
		        	observer.addOnScrollChangedListener(onScrollChangedListener);
		        }
		        return false;
		    }
		});
	}
	
	/**
	 * Wires the custom action bar's back button to finish this activity.
	 */
	private void findViewActionBar(View actionBarView) {
		btnBack = (ImageButton) actionBarView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	ProfileActivity.this.finish();
	        }
	    });
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Both flags are cleared so that the dialog shown next waits for a fresh profile result
		// and a fresh list result.
		updatedProfile = false;
		updatedList = false;
		
		loading.showLoadingDialog();
		
		txtNumberFlower.setText(sharedpreferences.getString("num_flower", "0"));
		
		// If a page request is already pending, none is sent here, and the pending request's
		// updateList still sets updatedList.
		if (!update_loading) {
			update_loading = true;
			
			String post_id = "";
			// The request continues after the last loaded post, so each resume appends the next
			// page instead of reloading from the start.
			if (!arrayFace.isEmpty()){
				 Face face = arrayFace.get(arrayFace.size()-1);
				post_id = face.getPostId();
			}
		    PostThumbUserRequest postThumbUserRequest = new PostThumbUserRequest(ProfileActivity.this, extras.getInt("uid"), thumbFaceAdapter.getCount(), getMaxONScreen(), post_id);
			postThumbUserRequest.execute();
		}
		
		ProfileUserRequest profileRequest = new ProfileUserRequest(this, access_token, profileUserName, profileRank, profileAboutMe, profileLiving, profileSponsor, profileFlower, frameProfileInfo, profileAvatar, String.valueOf(extras.getInt("uid")), metrics);		
		profileRequest.execute();
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		switch (id) {
			// Frame select flower
			case R.id.backgroundTranparent:
				hideFrameSelectFlower();
				break;
			// This option sends 1 flower, and the next two options send 5 and 10.
			case R.id.btnGiveFlowerFive:
				JSONObject jsonobjFive = new JSONObject();
					
				try {
					jsonobjFive.put("access_token", access_token);
					jsonobjFive.put("num_flower", 1);
					
					String receiver = txtGiveFlowerReceiver.getText().toString(); 
					String post = txtGiveFlowerPost.getText().toString();
					
					// The receiver text must parse as an int. The type is "user" when the index
					// text is "-1" and "post" otherwise, and post_id is sent in both cases.
					jsonobjFive.put("receiver", Integer.parseInt(receiver));
					if (txtGiveFlowerIndex.getText().toString().equals("-1")){
						jsonobjFive.put("type", "user");
					} else{
						jsonobjFive.put("type", "post");
					}
					jsonobjFive.put("post_id", post);
					
				} catch (JSONException e) {
					e.printStackTrace();				
				}
				// The picker closes as soon as the request starts, without waiting for its result.
				new ListGiveFlowerRequest(this, jsonobjFive, txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower).execute();
				hideFrameSelectFlower();
				break;
			case R.id.btnGiveFlowerTen:
				JSONObject jsonobjTen = new JSONObject();
			
				try {
					jsonobjTen.put("access_token", access_token);
					jsonobjTen.put("num_flower", 5);
					
					String receiver = txtGiveFlowerReceiver.getText().toString(); 
					String post = txtGiveFlowerPost.getText().toString();
					
					jsonobjTen.put("receiver", Integer.parseInt(receiver));
					if (txtGiveFlowerIndex.getText().toString().equals("-1")){
						jsonobjTen.put("type", "user");
					} else{
						jsonobjTen.put("type", "post");
					}
					jsonobjTen.put("post_id", post);
					
				} catch (JSONException e) {
					e.printStackTrace();				
				}
				new ListGiveFlowerRequest(this, jsonobjTen, txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower).execute();
				hideFrameSelectFlower();
				break;
			case R.id.btnGiveFlowerTwentyFive:
				JSONObject jsonobjTwentyFive = new JSONObject();
			
				try {
					jsonobjTwentyFive.put("access_token", access_token);
					jsonobjTwentyFive.put("num_flower", 10);
					
					String receiver = txtGiveFlowerReceiver.getText().toString(); 
					String post = txtGiveFlowerPost.getText().toString();
					
					jsonobjTwentyFive.put("receiver", Integer.parseInt(receiver));
					if (txtGiveFlowerIndex.getText().toString().equals("-1")){
						jsonobjTwentyFive.put("type", "user");
					} else{
						jsonobjTwentyFive.put("type", "post");
					}
					jsonobjTwentyFive.put("post_id", post);
					
				} catch (JSONException e) {
					e.printStackTrace();				
				}
				new ListGiveFlowerRequest(this, jsonobjTwentyFive, txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower).execute();
				hideFrameSelectFlower();
				break;
			// This option only reveals the input frame. The picker stays open until submit or
			// cancel closes it.
			case R.id.btnGiveFlowerCustom:
				frameInsertFlower.setVisibility(View.VISIBLE);
				break;
			
			// Frame Insert flower
			case R.id.insertFlowerCancel:
				// Cancel closes the whole picker, not only the input frame.
				hideFrameSelectFlower();
				break;
			case R.id.insertFlowerSubmit:
				JSONObject jsonobjCustom = new JSONObject();
				
				// Empty input, or a number beyond int, is refused with a toast and the frame stays
				// open.
				if (edInsertFlower.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(), "Please input number flowers", Toast.LENGTH_LONG).show();
				} else {
					try {
						jsonobjCustom.put("access_token", access_token);
						jsonobjCustom.put("num_flower", Integer.parseInt(edInsertFlower.getText().toString()));
						
						String receiver = txtGiveFlowerReceiver.getText().toString(); 
						String post = txtGiveFlowerPost.getText().toString(); 
						
						jsonobjCustom.put("receiver", Integer.parseInt(receiver));
						if (txtGiveFlowerIndex.getText().toString().equals("-1")){
							jsonobjCustom.put("type", "user");
						} else{
							jsonobjCustom.put("type", "post");
						}
						jsonobjCustom.put("post_id", post);
						
					} catch (JSONException e) {
						e.printStackTrace();				
					} catch (NumberFormatException e) {
						Toast.makeText(getApplicationContext(), "Number flower not correct", Toast.LENGTH_LONG).show();
						break;
					}
					new ListGiveFlowerRequest(this, jsonobjCustom, txtNumberFlower, frameGiveFlowerNotEnough, txtMessage, frameInsertFlower).execute();
					hideFrameSelectFlower();
				}
				break;
			
			case R.id.btnFavorite:
				Intent favoriteIntent = new Intent(ProfileActivity.this, ListFacesFavotiteActivity.class);
				startActivity(favoriteIntent);
				break;
			case R.id.btnExplore:
				Intent exploreIntent = new Intent(ProfileActivity.this, ListFacesExploreActivity.class);
				startActivity(exploreIntent);
				break;
			
			// Each toggle acts only when the other view is showing, so tapping the active mode
			// again does nothing. Each toggle swaps both icons between their active and plain
			// images.
			case R.id.btnGridView:
				if (gridView.getVisibility() == View.GONE) {
					listView.setVisibility(View.GONE);
					btnGridView.setImageResource(R.drawable.icon_grid_active);
					
					gridView.setVisibility(View.VISIBLE);
					btnListView.setImageResource(R.drawable.icon_list);
				}	
				break;
			case R.id.btnListView:
				if (gridView.getVisibility() == View.VISIBLE) {
					listView.setVisibility(View.VISIBLE);
					btnGridView.setImageResource(R.drawable.icon_grid);

					gridView.setVisibility(View.GONE);
					btnListView.setImageResource(R.drawable.icon_list_active);
				}
				break;
			
			default:
				break;
			}
		}
	
	/**
	 * Called from outside this class. Whichever of the two flags is set second dismisses the
	 * dialog, so the profile and list results may arrive in either order.
	 */
	public void setUpdatedProfile(){
		updatedProfile = true;
		
		if (updatedList) {
			loading.dismissLoadingDialog();
		}
	}
	
	public void setUpdatedList(){
		updatedList = true;
		if (updatedProfile) {
			loading.dismissLoadingDialog();
		}
	}
	
	/**
	 * Estimates how many thumbnail rows fit on screen, using integer division. For example, 1920 /
	 * (1080 / 3) = 1920 / 360 = 5. The result is passed to PostThumbUserRequest along with the
	 * item count and the last post id.
	 */
	private int getMaxONScreen(){
		return metrics.heightPixels/ (metrics.widthPixels/3);
	}
	
	/**
	 * The flag is cleared and the list counted as updated before parsing. A missing key makes
	 * getInt or getString throw, and that exception passes to the caller with any earlier items of
	 * the page already appended.
	 */
	public void updateList(JSONArray faces) throws JSONException{
		update_loading = false;
		setUpdatedList();
		
		// A non-empty page is appended and both adapters are notified. An empty page only records
		// the time, which pauses scroll loads for three minutes.
		if (faces.length() != 0) {
			for (int i = 0; i < faces.length(); i++){					
				JSONObject face = faces.getJSONObject(i);
				
				Face item = new Face();
				item.setId(face.getInt("uid"));
				item.setName(face.getString("name"));
				item.setPhoto(face.getString("uri_photo"));
				item.setAvatar(face.getString("avatar"));
				item.setFlower(face.getString("num_flower"));
				item.setTime(face.getInt("timestamp"));
				item.setPhotoId(face.getString("photo_id"));
				item.setPostId(face.getString("post_id"));
				item.setPostContent(face.getString("content_post"));
				arrayFace.add(item);
			}
			
			listFaceAdapter.notifyDataSetChanged();
			thumbFaceAdapter.notifyDataSetChanged();
			
			setUpdatedList();
			
			Helper.getListViewSize(listView);
			Helper.getGridViewSize(gridView);

		} else {
			lastUpdated = System.currentTimeMillis();
		}	
	}
	
	public void annimationGiveFlower() {
		// Measured at call time, so the width is 0 if the button has not been laid out yet, and
		// the offsets then reduce to a third of the screen width. The four options fan out 50 ms
		// apart, from the far left round to straight up.
		final int flower_width = btnGiveFlowerFive.getMeasuredWidth();
		
		handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	btnGiveFlowerFive.setVisibility(View.VISIBLE);
	        	// For example, with a 1080 px wide screen and a 90 px wide flower, this option
	        	// moves from 0 to -360 + 90 = -270 on X.
	        	PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f, -metrics.widthPixels/3 + flower_width);
	            ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerFive, pvhX).start();
	        }
	    }, 50);
		
		handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	btnGiveFlowerTen.setVisibility(View.VISIBLE);
	        	// With the same numbers this option moves to X = -270 + 22 = -248 and Y = -135 + 5
	        	// = -130, because 90/4 is 22 and 22/4 is 5 in integer math.
	        	PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f, -metrics.widthPixels/3 + flower_width + flower_width/4);
	        	PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f, (-metrics.widthPixels/3 + flower_width)/2 + flower_width/4/4);
	            ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTen, pvhX, pvhY).start();
	        }
	    }, 100);
		
		handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	btnGiveFlowerTwentyFive.setVisibility(View.VISIBLE);
	        	// With the same numbers this option moves to X = -135 and Y = -248.
	        	PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0f, (-metrics.widthPixels/3 + flower_width)/2);
	        	PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f, -metrics.widthPixels/3 + flower_width + flower_width/4);
	            ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerTwentyFive, pvhX, pvhY).start();
	        }
	    }, 150);
		
		handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	btnGiveFlowerCustom.setVisibility(View.VISIBLE);
	        	// With the same numbers this option moves straight up to Y = -270.
	        	PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", 0f, -metrics.widthPixels/3 + flower_width);
	            ObjectAnimator.ofPropertyValuesHolder(btnGiveFlowerCustom, pvhY).start();
	        }
	    }, 200);
	}
	
	/**
	 * Closes the whole picker: the overlay, the custom input frame and all four options. It also
	 * re-enables the list and grid and resets the button image. Both the overlay tap and
	 * custom-input cancel end here, and so does each gift.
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
		
		btnGiveFlower.setImageResource(R.drawable.btn_flower_normal);
	}
	
	// Convert Dp to pixel
	public int pxFromDp(float dp) {
	    // The density scales the value and the cast truncates it; for example, 10dp at density
	    // 2.625 gives 26.25, stored as 26 px.
	    return (int) (dp * getResources().getDisplayMetrics().density);
	}
}
