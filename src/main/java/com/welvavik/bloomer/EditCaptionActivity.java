/*
 * Lets the user edit the caption of an existing post. The post id comes from the launching intent,
 * and the post is fetched on the first resume to fill the text field and a square preview image.
 * Tapping the upload button sends the edited text, the post id and the tokens stored in default
 * shared preferences as an UpdateCaptionRequest, and success closes the screen. Both requests send
 * a deleted-post response to onPostDeleted, which shows a dialog that can only be left by
 * finishing with RESULT_OK. onCreate must run first, because the fetch uses post_id and the image
 * options it sets up.
 */
package com.welvavik.bloomer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.request.ContentPostRequest;
import com.welvavik.bloomer.request.UpdateCaptionRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class EditCaptionActivity extends DefaultAuthActivity implements View.OnClickListener {
	
	private ImageButton btnBack;
	private Button btnStartUploadImage;
	private RelativeLayout mainContent;
	private EditText content;
	private ImageView previewImage;
	/**
	 * post_id is set once in onCreate and shared by the fetch and the update; the two tokens are
	 * read again from preferences on every update.
	 */
	private String 	post_id,access_token,device_token;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	DisplayMetrics metrics;
	SharedPreferences sharedpreferences;
	private boolean loaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_caption);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		metrics = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    getSupportActionBar().setCustomView(R.layout.action_bar_edit_caption);
	    View mCustomView = getSupportActionBar().getCustomView();
	    findViewActionBar(mCustomView);
	    sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // Preview bitmaps are decoded as RGB_565 and cached in memory and on disk; the same
	    // options are also passed explicitly when the preview is shown.
	    defaultOptions = new DisplayImageOptions.Builder()
									.bitmapConfig(Bitmap.Config.RGB_565)
									.cacheOnDisk(true)
									.cacheInMemory(true)
									.build();
					
		// imageLoader is the library-wide singleton from getInstance, so this configuration is
		// applied to the shared instance whenever this screen is created.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
		imageLoader.init(config);
		
		// The launching intent must carry extras with a "post_id" string; getExtras() returns null
		// when no extras were supplied.
		post_id = getIntent().getExtras().getString("post_id");
		btnStartUploadImage = (Button) findViewById(R.id.btnStartUploadImage);
		btnStartUploadImage.setOnClickListener(this);
		
		previewImage = (ImageView) findViewById(R.id.previewImage);
		// Width and height are both set to the screen width, so the preview is square: a
		// 1080-pixel-wide screen gives a 1080 by 1080 image.
		previewImage.getLayoutParams().width = metrics.widthPixels ;
		previewImage.getLayoutParams().height = metrics.widthPixels ;
		
		content = (EditText) findViewById(R.id.content);
		mainContent = (RelativeLayout) findViewById(R.id.mainContent);
		// Tapping the background container hides the soft keyboard through onClick.
		mainContent.setOnClickListener(this);
	
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
	
	@Override
	protected void onResume() {
		// The post is fetched on the first resume only, so an edit not yet saved stays when the
		// screen returns to the foreground.
		if (!loaded) {
			loaded = true;
			getContentPost();
		}
		super.onResume();
	}
	
	private void getContentPost() {
		 ContentPostRequest contentPostRequest = new ContentPostRequest(this, post_id) {
			
			@Override
			protected void doMainFunction() {
				// When the request base class calls this hook, the same fetch is started again
				// before the base behaviour runs.
				getContentPost();
				super.doMainFunction();
			}

			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
			
			@Override
			protected void doSuccessFunction(JSONObject json) throws JSONException {
				// Reads the "post" object and its "content_post" and "photo" keys; a missing key
				// throws JSONException out to the request base class. The cursor is placed after
				// the last character so typing continues at the end.
				JSONObject post = json.getJSONObject("post");
				content.setText(post.getString("content_post"));
				content.setSelection(content.getText().length());
				imageLoader.displayImage(post.getString("photo"), previewImage, defaultOptions);
				super.doSuccessFunction(json);
			}
		
		};
		contentPostRequest.execute();
	}
	
	private void findViewActionBar(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mainContent :
				hideKeyboard();
				break;
			case R.id.btnStartUploadImage :
				updateCaption();
				break;
			default :
				break;
		}
	}
	
	private void updateCaption() {
		try {		
			// Missing keys give empty strings, which are still sent.
			access_token = sharedpreferences.getString("access_token", "");
			device_token = sharedpreferences.getString("device_token", "");
			JSONObject json = new JSONObject();
			json.put("access_token", access_token);
			json.put("device_token", device_token);
			json.put("post_id", post_id);
			// The current text is sent as typed, including an empty caption.
			json.put("content_post", content.getText().toString());
			UpdateCaptionRequest updateCaptionRequest = new UpdateCaptionRequest(this, json) {
				
				@Override
				protected void doMainFunction() {
					// Calling updateCaption again rebuilds the body from preferences, so a token
					// stored in the meantime is used.
					updateCaption();
					super.doMainFunction();
				}

				@Override
				protected void doOnPostDeleted(String msg) {
					onPostDeleted(msg);
				}
				
				@Override
				protected void doSuccessFunction(JSONObject json) throws JSONException {
					// The base success handling runs before the screen closes with the reverse
					// slide animation.
					super.doSuccessFunction(json);
					finish();
					overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				}
			
			};
			updateCaptionRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void hideKeyboard() {
		// getCurrentFocus is null when no view has focus, and then there is no keyboard to hide.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Show UI : image post has been deleted
	 */
	protected void onPostDeleted(String msg) {
		// The result carries no extras; the caller only learns RESULT_OK.
		final Intent returnIntent = new Intent();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Error");
		// The dialog cannot be cancelled, so the only way out is the button, which sets the result
		// and finishes.
		alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_OK, returnIntent);
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

}
