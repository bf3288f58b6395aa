/*
 * Shows one profile owner's photos in a ViewPager, with the current photo's caption and flower
 * count underneath. The constructor supplies the photo array, start page, uid, name and
 * preferences; onCreate sets up image loading; onCreateView turns the array into the ImageSlider
 * list that backs the adapter. When a swipe settles, the page-change listener refreshes the
 * caption and flower count, asks the host activity for comments after a delay, and calls
 * loadMorePost on the last page, which appends more photos to the same list. onResume fetches the
 * current post's full caption from the server.
 */
package com.welvavik.bloomer.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.DetailPictureReceiveFlowerListener;
import com.welvavik.bloomer.Class.ImageSlider;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.GalleryPictureProfileActivity;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.adapter.GalleryProfileSlideAdapter;
import com.welvavik.bloomer.request.AddFavouriteRequest;
import com.welvavik.bloomer.request.ContentPostRequest;
import com.welvavik.bloomer.request.ListImageProfileRequest;
import com.welvavik.bloomer.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderGalleryProfileFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Host activity, cast in onCreate; comment loading, the content-post toggle and caption
	 * display all go through it.
	 */
	GalleryPictureProfileActivity galleryPictureProfileActivity;

	private ViewPager mViewPager;

	public LinearLayout layoutTapMessage;

	public static final String ARG_ITEM_ID = "slider_gallery_profile_fragment";

	private FragmentActivity activity;
	private SharedPreferences sharedpreferences;

	private int current_comment_id;

	private CircleImageView avatar;
	private TextView txtName;
	public TextView txtFlower;

	private String current_post_id;

	private LinearLayout layoutAvatar;

	/**
	 * Set while a load-more request is pending so that settling on the last page again does not
	 * start a second request.
	 */
	private Boolean update_loading = false;
	/**
	 * Set once the server returns an empty faces array; after that, loadMorePost is never called
	 * again.
	 */
	private boolean endListImage = false;
	LoadingDialog loading;

	/**
	 * Each object needs photo, post_content, flowers and post_id; the first one also supplies the
	 * avatar URL.
	 */
	private JSONArray jsonArrayPicture;
	private FrameLayout backgroundTranparent;
	private int position;
	/**
	 * When true, findViewById ends by showing the extra image of the current page through
	 * setSmallSlider.
	 */
	private boolean small_slider;
	/**
	 * Profile owner's id, used by the load-more request, the favourite request and the profile
	 * intent.
	 */
	private int uid;
	private String name;
	
	/**
	 * Read on every tick of animateViewPager; while true, the automatic advance does nothing.
	 */
	boolean stopSliding = false; 

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions ;
	
	GalleryProfileSlideAdapter galleryProfileSlideAdapter;

	/**
	 * Variables of small slider
	 */
	private RelativeLayout layoutInfoPicture;
	private ImageView imageSmallSlider;
	
	/**
	 * Variables for animating the slider
	 */
	
	private Handler handler;
    private Runnable animateViewPager;
    
	/**
	 * Backing list of the adapter; its indexes are the ViewPager page numbers that every getter
	 * and callback here uses.
	 */
	List<ImageSlider> images;

	/**
	 * Leaves every constructor field unset, so findViewById parses nothing and the list starts
	 * empty.
	 */
	public SliderGalleryProfileFragment(){
		
	}
	
	
	
	
	public SliderGalleryProfileFragment(JSONArray jsonArrayPicture,
			int position, boolean small_slider,
			FrameLayout backgroundTranparent, int uid, String name, SharedPreferences sharedpreferences) {
		this.jsonArrayPicture = jsonArrayPicture;
		this.position = position;
		this.small_slider = small_slider;
		this.backgroundTranparent = backgroundTranparent;
		this.uid = uid;
		this.name = name;
		this.sharedpreferences = sharedpreferences;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Throws ClassCastException if the fragment is attached to any other activity.
		galleryPictureProfileActivity = (GalleryPictureProfileActivity) activity;

		images = new ArrayList<ImageSlider>();
		defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				activity.getApplicationContext()).defaultDisplayImageOptions(
				defaultOptions).build();
		imageLoader.init(config);

		loading = new LoadingDialog(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_slider_gallery_profile,
				container, false);
		// Must run first, because mViewPager is only assigned inside it.
		findViewById(view);
		// Setup viewpager
		mViewPager.setOnPageChangeListener(new PageChangeListener());
		return view;
	}
	
	private void findViewById(View view) {
	
		mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		
		avatar = (CircleImageView) view.findViewById(R.id.imgAvatar);
		txtName = (TextView) view.findViewById(R.id.txtName);
		txtName.setOnClickListener(this);
		txtFlower = (TextView) view.findViewById(R.id.txtTime);
		
		if(jsonArrayPicture != null){
			for(int i = 0; i<jsonArrayPicture.length(); i++){
				JSONObject post;
				// A JSONException is caught per entry, so an entry missing a key is dropped and
				// later pages shift down by one; if only the avatar key fails on entry 0, the
				// photo is kept.
				try {
					post = jsonArrayPicture.getJSONObject(i);
					ImageSlider is = new ImageSlider();
					is.setImageUrl(post.getString("photo"));
					is.setCaption(post.getString("post_content"));
					is.setFlower(post.getString("flowers"));
					is.setPostId(post.getString("post_id"));

					images.add(is);
					
					if(i==0){
						imageLoader.displayImage(post.getString("avatar"), avatar, defaultOptions);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		

		galleryProfileSlideAdapter = new GalleryProfileSlideAdapter(activity, images);
		mViewPager.setAdapter(galleryProfileSlideAdapter);
		// Index into the parsed list, so it points at a different photo if earlier entries were
		// dropped.
		mViewPager.setCurrentItem(position);
		mViewPager.setOnDragListener(new DetailPictureReceiveFlowerListener(
				activity, backgroundTranparent));

		// Bottom layout
		layoutInfoPicture = (RelativeLayout) view
				.findViewById(R.id.layoutInfoPicture);

		// Variable of small layout
		imageSmallSlider = (ImageView) view.findViewById(R.id.imageSmallSlider);
		imageSmallSlider.setOnClickListener(this);

		// --- Tap message ---//
		layoutTapMessage = (LinearLayout) view
				.findViewById(R.id.layoutTapMessage);
		layoutTapMessage.setOnClickListener(this);

		// --- Click avatar or name ---//
		layoutAvatar = (LinearLayout) view.findViewById(R.id.layoutAvatar);
		layoutAvatar.setOnClickListener(this);

		if (small_slider) {
			setSmallSlider();
		}
	}
	
	@Override
	public void onResume() {
		updateInforImage();
		super.onResume();
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			// Acts only once scrolling has come to rest, so each swipe triggers one refresh rather
			// than one per drag frame.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				ImageSlider image = images.get(mViewPager.getCurrentItem());

				if (images != null) {
					if (image.getCaption().length() <= 0) {
						txtName.setVisibility(View.GONE);
					} else {
						txtName.setVisibility(View.VISIBLE);
						txtName.setText(image.getCaption());
					}

					txtFlower.setText(image.getFlower());
				}

				final String post_id = image.getPostId();
				// Run function getComment again
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						if (galleryPictureProfileActivity != null) {
							int current_item = mViewPager.getCurrentItem();

							String current_post_comment = galleryPictureProfileActivity
									.getCurrentPostComment();

							String post_id_now = images.get(current_item)
									.getPostId();

							if (post_id.equals(post_id_now)) {
								if (!current_post_comment.equals(post_id_now)) {
									galleryPictureProfileActivity
											.getComment(
													post_id_now,
													galleryPictureProfileActivity
															.isMyPost());

								}
							}
						}
					}
				}, 2000);
				
				// With 12 photos, settling on page 11 shows the dialog and asks for the next
				// batch.
				if(mViewPager.getCurrentItem() == images.size()-1){
					if(!update_loading && !endListImage){
						loading.showLoadingDialog();
						update_loading = true;
						loadMorePost();
					}
				}

			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
		}

	}
	
	/**
	 * Only builds the auto-advance Runnable; it is stored in the field, not posted here. From the
	 * last index (size - 1) it jumps to page 0 without animation, otherwise it smooth-scrolls one
	 * page ahead.
	 */
	public void runnable(final int size) {
		handler = new Handler();
		animateViewPager = new Runnable() {

			@Override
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


	private void loadMorePost(){
		// Offset is the current list size and the batch size is 10, with the last post id as
		// anchor. Example: with 20 photos, offset 20 and the post id at index 19.
		ListImageProfileRequest listImageMyProfileRequest = new ListImageProfileRequest(activity, uid, images.size(), 10, images.get(images.size()-1).getPostId()){
			// Each of the three requests overrides doMainFunction to call its enclosing method
			// again before the super call.
			protected void doMainFunction() {
				loadMorePost();
				super.doMainFunction();
			};
			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {

				// The loading flag is cleared before parsing, so a parse failure still allows a
				// later attempt.
				loading.dismissLoadingDialog(); 
				update_loading = false;
				
				JSONArray faces = json.getJSONArray("faces");
				if (faces.length() != 0) {
					// Set the result.
					for (int i = 0; i < faces.length(); i++) {
						JSONObject face = faces.getJSONObject(i);
						
						ImageSlider is = new ImageSlider();
						// This response uses different key names from the constructor's array
						// (uri_photo, content_post, num_flower).
						is.setImageUrl(face.getString("uri_photo"));
						is.setCaption(face.getString("content_post"));
						is.setFlower(face.getString("num_flower"));
						is.setPostId(face.getString("post_id"));

						images.add(is);
					}

					// New pages appear only after the adapter is notified of the appended items.
					galleryProfileSlideAdapter.notifyDataSetChanged();
				} else {
					endListImage = true;
				}
			}
		};
		
		listImageMyProfileRequest.execute();
	}
	

	@Override
	public void onClick(View v) {
		// Dispatches clicks from the views registered in findViewById.
		switch (v.getId()) {
		case R.id.layoutTapMessage:
			addFavorite();
			break;
		case R.id.txtName:
			// A tap on the caption line asks the host activity to toggle the full post content.
			galleryPictureProfileActivity.toggleContentPost();
			break;
		case R.id.layoutAvatar:
			// The avatar area opens the owner's profile, passing the uid and name given to the
			// constructor.
			Intent modelProfile = new Intent(activity, OtherProfileActivity.class);
			modelProfile.putExtra("uid", uid);
			modelProfile.putExtra("name", name);
			activity.startActivity(modelProfile);
			break;
		}

	}

	public void setSmallSlider() {
		imageSmallSlider.setVisibility(View.VISIBLE);
		// Shows the image of the page current at call time; it does not follow later swipes.
		imageLoader.displayImage(images.get(mViewPager
				.getCurrentItem()).getImageUrl(), imageSmallSlider, defaultOptions);
	}

	public void setBigSlider() {
		imageSmallSlider.setVisibility(View.GONE);
	}
	
	
	
	public void updateInforImage(){
		// Kept final so the callback stores the caption on the page that was requested, even if
		// the user has swiped since; the text views below still use the page current at response
		// time.
		final int position = mViewPager.getCurrentItem();
		current_post_id = images.get(position)
				.getPostId();

		ContentPostRequest contentPostRequest = new ContentPostRequest(activity, current_post_id){
			@Override
			protected void doMainFunction() {
				updateInforImage();
				super.doMainFunction();
			}
			
			@Override
			protected void doSuccessFunction(JSONObject json)
					throws JSONException {
				
				JSONObject post = json.getJSONObject("post");
				//Set content for custom Gallery Activity
				String caption = post.getString("content_post");

				galleryPictureProfileActivity.setContentPost(caption);
				// The page keeps the fetched caption, which the page-change listener shows.
				updateCaption(position, caption);

				// Newlines become spaces so the one-line preview stays on a single line.
				caption = caption.replace("\n", " ");
				
				current_post_id = images.get(mViewPager
						.getCurrentItem()).getPostId();

				
				if (caption.length() <= 0) {
					txtName.setText(null);
					txtName.setVisibility(View.GONE);
				} else {
					txtName.setVisibility(View.VISIBLE);

					// Captions up to 30 characters are shown whole; longer ones are shortened to
					// 30 and get " |See more" appended. Example: a 45-character caption shows its
					// shortened form plus the suffix.
					if (caption.length() <= 30) {
						txtName.setText(caption);
					} else {
						txtName.setText(StringUtils.getShortString(caption, 30)
								+ " |See more");
					}
				}

				txtFlower.setText(images.get(mViewPager
						.getCurrentItem()).getFlower());

				super.doSuccessFunction(json);
			}
		};
		
		contentPostRequest.execute();
	}

	/**
	 * Each getter indexes the backing list directly, so positions must lie within the loaded
	 * pages.
	 */
	public String getCurrentPost() {
		return images.get(mViewPager.getCurrentItem()).getPostId();
	}

	public String getPostId(int position) {

		return images.get(position).getPostId();
	}

	public int getCurrentPosition() {
		return mViewPager.getCurrentItem();
	}

	public void setNumFlower(String num_flower) {
		txtFlower.setText(num_flower);
	}

	/**
	 * Hides the tap prompt before the request is sent; tokens default to an empty string when
	 * absent from the preferences.
	 */
	private void addFavorite() {

		layoutTapMessage.setVisibility(View.GONE);

		JSONObject jsonobj = new JSONObject();
		String access_token = sharedpreferences.getString("access_token", "");
		String device_token = sharedpreferences.getString("device_token", "");

		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("uid", uid);
			
			AddFavouriteRequest addFavoriteRequest = new AddFavouriteRequest(activity, jsonobj){
				@Override
			    protected void doMainFunction() {
					addFavorite();
					super.doMainFunction();
				};
			};
			
			addFavoriteRequest.execute();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Stores the full caption on the page but shows a newline-free version shortened to 30
	 * characters, without the " |See more" suffix that updateInforImage adds.
	 */
	public void updateCaption(int position, String caption){
		
		images.get(position).setCaption(caption);
		
		String newCaption = StringUtils.getShortString(caption.replace("\n", " "), 30);
		
		if (newCaption.length() <= 0) {
			txtName.setText(null);
			txtName.setVisibility(View.GONE);
		} else {
			txtName.setVisibility(View.VISIBLE);
			txtName.setText(newCaption);
		}
		
	}
	
	/**
	 * Updates only the stored count; the flower text changes when the listener or setNumFlower
	 * next sets it.
	 */
	public void changeCurrentFlowerPost(String flower){
		int currentItem = mViewPager.getCurrentItem();
		images.get(currentItem).setFlower(flower);
	}

}
