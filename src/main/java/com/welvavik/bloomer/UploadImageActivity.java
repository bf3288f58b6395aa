/*
 * The chooser is launched once in onCreate. Its result comes back through onActivityResult to
 * ImageChooserManager.submit, which calls onImageChosen or onError, and onImageChosen sets file
 * and the preview. The upload button needs file to be set and hands it, with the caption, to
 * UploadImageRequest. chooserType, the chooser's filePath and the chosen file are saved and
 * restored, so a recreation while the chooser is open, or after a picture was chosen, doesn't lose
 * the flow.
 */
package com.welvavik.bloomer;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.request.UploadImageRequest;
import com.welvavik.com.bloomer.chooserimage.library.ChosenImage;
import com.welvavik.com.bloomer.chooserimage.library.ImageChooserListener;
import com.welvavik.com.bloomer.chooserimage.library.ImageChooserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * Posts a new picture: takes it with the camera (int extra "type" 1) or picks it from the gallery
 * (0 or none), shows it with a caption field, then uploads it and creates the post. Returns
 * RESULT_OK once posted, RESULT_CANCELED on Back.
 */
public class UploadImageActivity extends DefaultAuthActivity implements View.OnClickListener, ImageChooserListener {

	private ImageButton btnBack;
	private Button btnStartUploadImage;
	private RelativeLayout mainContent;
	private EditText content;
	private ImageView previewImage;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	DisplayMetrics metrics;

	//Image Choosing
	private int chooserType;
	private ImageChooserManager imageChooserManager;
	private String filePath;
	private File file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_image);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		metrics = new DisplayMetrics();
		// The screen width sizes the square preview below.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_edit_caption);
		findViewActionBar(getSupportActionBar().getCustomView());

		defaultOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The shared loader must be initialised before displayImage; these options become its
		// defaults.
		imageLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions).build());

		btnStartUploadImage = (Button) findViewById(R.id.btnStartUploadImage);
		btnStartUploadImage.setOnClickListener(this);
		previewImage = (ImageView) findViewById(R.id.previewImage);
		// A square as wide as the screen.
		previewImage.getLayoutParams().width = metrics.widthPixels;
		previewImage.getLayoutParams().height = metrics.widthPixels;
		content = (EditText) findViewById(R.id.content);
		mainContent = (RelativeLayout) findViewById(R.id.mainContent);
		mainContent.setOnClickListener(this);

		// Only on the first start: after a recreation the chooser's result is still to come.
		if (savedInstanceState == null) {
			// Any value other than 1, not just 0, selects the gallery.
			chooserType = getIntent().getIntExtra("type", 0) == 1 ? ImageChooserManager.TAKE_PICTURE : ImageChooserManager.CHOOSE_IMAGE;
			chooseImage();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	private void findViewActionBar(View view) {
		btnBack = (ImageButton) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult is called here, so the caller gets RESULT_CANCELED, as on Back.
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
				// file stays null until onImageChosen or onRestoreInstanceState sets it.
				if (file != null) {
					uploadImage();
				} else {
					Toast.makeText(this, "Please choose a picture", Toast.LENGTH_SHORT).show();
				}
				break;
			default :
				break;
		}
	}

	private void uploadImage() {
		// The caption is read when each send starts, so a resend takes the current text.
		UploadImageRequest uploadImageRequest = new UploadImageRequest(this, file, content.getText().toString()) {
			@Override
			protected void doCompleteUploadImage() {
				// Closing with RESULT_OK tells the opener that a post was created.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}

			@Override
			protected void doMainFunction() {
				// Starts a fresh upload, re-reading the caption, before the base behaviour runs.
				uploadImage();
				super.doMainFunction();
			}
		};
		uploadImageRequest.execute();
	}

	/**
	 * chooserType is 291 (gallery) or 294 (camera); it is also the request code checked in
	 * onActivityResult.
	 */
	private void chooseImage() {
		imageChooserManager = new ImageChooserManager(this, chooserType, true);
		imageChooserManager.setImageChooserListener(this);
		try {
			// choose returns the path the chooser works with; it is kept so that a rebuilt manager
			// can be reinitialised with it after a recreation. If choose throws, the failure is
			// only logged.
			filePath = imageChooserManager.choose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaving the chooser without a picture closes this screen too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result finishes this screen, whatever its request code, including a cancelled
		// camera or gallery.
		if (resultCode != RESULT_OK) {
			finish();
		} else if (requestCode == ImageChooserManager.CHOOSE_IMAGE || requestCode == ImageChooserManager.TAKE_PICTURE) {
			// The manager is null when this activity was recreated while the chooser was open. It
			// is rebuilt from chooserType and filePath, which onRestoreInstanceState put back
			// before this result arrives.
			if (imageChooserManager == null) {
				imageChooserManager = new ImageChooserManager(this, chooserType, true);
				imageChooserManager.setImageChooserListener(this);
				imageChooserManager.reinitialize(filePath);
			}
			imageChooserManager.submit(requestCode, data);
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		// May arrive off the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image != null) {
					file = new File(image.getFilePathOriginal());
					imageLoader.displayImage("file://" + file.getAbsolutePath(), previewImage, defaultOptions);
				} else {
					// A null image keeps any earlier file, so the button still uploads the
					// previously chosen picture.
					Toast.makeText(UploadImageActivity.this, "An error in the implementation process", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onError(final String reason) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// reason is shown as the chooser gave it.
				Toast.makeText(UploadImageActivity.this, reason, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", filePath);
		if (file != null) {
			// Saved only once a picture was chosen; onRestoreInstanceState checks for the key
			// before using it.
			outState.putString("orig", file.getAbsolutePath());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt would give 0 for a missing key, but onSaveInstanceState always writes it.
		chooserType = savedInstanceState.getInt("chooser_type");
		filePath = savedInstanceState.getString("media_path");
		if (savedInstanceState.containsKey("orig")) {
			file = new File(savedInstanceState.getString("orig"));
			// Shows the preview again, since the recreated ImageView holds no picture.
			imageLoader.displayImage("file://" + file.getAbsolutePath(), previewImage, defaultOptions);
		}
	}

	private void hideKeyboard() {
		// Only the focused view's window token can close the keyboard; with no focus nothing
		// happens.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
