/*
 * Binds a user's own Face posts to profile rows. Each row gets a full-width square photo and
 * frame, the avatar, shortened post content, flower text and action icons. Screen metrics come
 * from the caller, and the access and device tokens are read from default shared preferences. The
 * photo, comment, sponsor and report taps start activities for a result with
 * MyProfileActivity.FLAG_ACTIVITY_GALLERY as the request code, so the context must be a
 * FragmentActivity. Tapping the message strip hides it and sends an add-favourite request through
 * addFavotite.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.Class.ImageDisplayListener;
import com.welvavik.bloomer.Class.ListFaceProfileReceiveFlowerListener;
import com.welvavik.bloomer.FullCommentPostActivity;
import com.welvavik.bloomer.FullSponsorPhotoActivity;
import com.welvavik.bloomer.GalleryPictureProfileActivity;
import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.request.AddFavouriteRequest;
import com.welvavik.bloomer.utils.StringUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListFacesProfileAdapter extends ArrayAdapter<Face> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<Face> arrayRace;
	/**
	 * The flower frame and the translucent background frame go to each row's drag listener, along
	 * with the list, scroll view and slider container.
	 */
	private FrameLayout frameSelectFlower, backgroundTranparent;
	private ListView listView;
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	DisplayMetrics metrics;

	ImageLoaderConfiguration configPhoto;
	private ScrollView scrollView;
	private LinearLayout contentSlider;
	private String user_id;
	private GridView gridView;
	/**
	 * Refreshed from shared preferences on every addFavotite call, so they hold the values read by
	 * the latest request.
	 */
	private String access_token, device_token;
	
	/**
	 * One listener instance is shared by every row's photo load.
	 */
	ImageLoadingListener imageListener;
	
	SharedPreferences sharedpreferences;
	
	public ListFacesProfileAdapter(Context context, int textViewResourceId,
			ArrayList<Face> arrayRace, FrameLayout frameSelectFlower, ListView listView, GridView gridView, ScrollView scrollView
			, LinearLayout contentSlider, FrameLayout backgroundTranparent, String user_id, DisplayMetrics metrics) {

		super(context, textViewResourceId, arrayRace);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayRace = arrayRace;
		this.frameSelectFlower = frameSelectFlower;
		this.listView = listView;
		this.gridView = gridView;
		this.scrollView = scrollView;
		this.contentSlider = contentSlider;
		this.backgroundTranparent = backgroundTranparent;
		this.user_id = user_id;
		// The metrics are supplied by the caller rather than read here, so they must already be
		// filled before getView runs.
		this.metrics = metrics;
		imageListener = new ImageDisplayListener();
		DisplayImageOptions defaultOptionsPhoto = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
		configPhoto = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).defaultDisplayImageOptions(defaultOptionsPhoto).build();
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	    
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every call inflates a new row; a null Face yields the unbound layout.
		View v = inflater.inflate(textViewResourceId, null);
		final Face face = arrayRace.get(position);
		if (face != null) {
			ImageView imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
			DisplayImageOptions optionsPhoto = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
			ImageAware imageAwarePhoto = new ImageViewAware(imgPhoto, false);
			// Only the photo load gets the shared listener; the avatar load below passes none.
			ImageLoader.getInstance().displayImage(face.getPhoto(), imageAwarePhoto, optionsPhoto, imageListener);
			imgPhoto.getLayoutParams().height = metrics.widthPixels;
			// Drag events on the photo go to a listener that also receives the scroll view, slider
			// container and background frame, besides the row's position, user id and post id.
			imgPhoto.setOnDragListener(new ListFaceProfileReceiveFlowerListener(context, position, face.getId(), face.getPostId(), frameSelectFlower, listView, scrollView, contentSlider, backgroundTranparent));
			imgPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent gallery = new Intent(context, GalleryPictureProfileActivity.class);
					// The whole backing list is serialized with Gson into one string extra, and
					// position marks which entry was tapped. The extra's size grows with the list.
					gallery.putExtra("array_face", new Gson().toJson(arrayRace));
					gallery.putExtra("uid", face.getId());
					gallery.putExtra("name", face.getName());
					gallery.putExtra("position", position);
					((FragmentActivity) context).startActivityForResult(gallery,
							MyProfileActivity.FLAG_ACTIVITY_GALLERY);
				}
			});
			ImageView imgFullFrame = (ImageView) v.findViewById(R.id.imgFullFrame);
			// Width and height are both set to the screen width, so the frame is square and
			// matches the photo height set above.
			imgFullFrame.getLayoutParams().width = metrics.widthPixels;
			imgFullFrame.getLayoutParams().height = metrics.widthPixels;
			CircleImageView imgAvatar = (CircleImageView) v.findViewById(R.id.imgAvatar);
			DisplayImageOptions optionsAvatar = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
			ImageAware imageAwareAvatar = new ImageViewAware(imgAvatar, false);
			ImageLoader.getInstance().displayImage(face.getAvatar(), imageAwareAvatar, optionsAvatar);
			TextView txtName = (TextView) v.findViewById(R.id.txtName);
			// This row puts the post content, shortened by StringUtils.getShortString with a limit
			// of 15, in the name slot.
			txtName.setText(StringUtils.getShortString(face.getPostContent(), 15));
			TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
			// The time slot shows the flower value instead of a time.
			txtTime.setText(face.getFlower());
			ImageView imgComment = (ImageView) v.findViewById(R.id.imgComment);
			imgComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent fullComment = new Intent(context, FullCommentPostActivity.class);
					fullComment.putExtra("post_id", face.getPostId());
					// my_post passes the Face's getMyFace value to the comment screen.
					fullComment.putExtra("my_post", face.getMyFace());
					((FragmentActivity) context).startActivityForResult(fullComment,
							MyProfileActivity.FLAG_ACTIVITY_GALLERY);
				}
			});
			ImageView imgSponsor = (ImageView) v.findViewById(R.id.imgSponsor);
			imgSponsor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent fullSponsor = new Intent(context, FullSponsorPhotoActivity.class);
					fullSponsor.putExtra("post_id", face.getPostId());
					((FragmentActivity) context).startActivityForResult(fullSponsor,
							MyProfileActivity.FLAG_ACTIVITY_GALLERY);
				}
			});
			ImageView imgReport = (ImageView) v.findViewById(R.id.imgReport);
			imgReport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent gallery = new Intent(context, GalleryPictureProfileActivity.class);
					gallery.putExtra("array_face", new Gson().toJson(arrayRace));
					gallery.putExtra("uid", face.getId());
					gallery.putExtra("name", face.getName());
					gallery.putExtra("position", position);
					// The report icon sends the same extras as the photo tap, plus type 3.
					gallery.putExtra("type", 3);
					((FragmentActivity) context).startActivityForResult(gallery,
							MyProfileActivity.FLAG_ACTIVITY_GALLERY);
				}
			});
			final LinearLayout layoutTapMessage = (LinearLayout) v.findViewById(R.id.layoutTapMessage);
			layoutTapMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The strip is hidden before the request is sent, so it disappears whatever
					// the request's outcome.
					layoutTapMessage.setVisibility(View.GONE);
					// The id sent is the row's post owner.
					addFavotite(face.getId());
				}
			});
		}
		return v;
	}
	
	/**
	 * Builds a JSON body from the stored access and device tokens plus the given uid and executes
	 * an AddFavouriteRequest with it. A missing token is sent as an empty string. Overriding
	 * doMainFunction makes the request re-enter this method with the same user id when it calls
	 * that hook, which builds a new request from freshly read tokens.
	 */
	private void addFavotite(final int userId) {
		JSONObject jsonobj = new JSONObject();
		access_token = sharedpreferences.getString("access_token", "");
		device_token = sharedpreferences.getString("device_token", "");
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("uid", userId);
			AddFavouriteRequest addFavoriteRequest = new AddFavouriteRequest(context, jsonobj) {
				@Override
				protected void doMainFunction() {
					addFavotite(userId);
				}
			};
			addFavoriteRequest.execute();

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}
	
}
