/*
 * Lets a signed-in user change their display name. onCreate fills the avatar, name, mobile and
 * email views from the intent extras and prefills the editable name field. The avatar is shown
 * through Universal Image Loader, which is initialised here to decode RGB_565 bitmaps. Done in the
 * custom action bar sends the access token and the edited name as screen_name through
 * UpdateProfileRequest, and on success copies that name into shared preferences before the base
 * success handling runs.
 */
package com.welvavik.bloomer;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.request.UpdateProfileRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNameActivity extends DefaultAuthActivity {
	private TextView txtName;
	private TextView txtMobile;
	private ImageView imgAvatar;
	private EditText displayName;
	private TextView email;

	private ImageButton btnBack;
	private TextView txtDone;
	
	private String access_token;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions defaultOptions;
	
	SharedPreferences sharedpreferences;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_name);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_update_name);
		View actionBarView = getSupportActionBar().getCustomView();
		// The action bar is wired before access_token is read, which works because the Done
		// listener only reads the field when it is tapped.
		findViewActionBar(actionBarView);
		
		sharedpreferences =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		access_token = sharedpreferences.getString("access_token", "");

		imgAvatar = (ImageView)findViewById(R.id.imgAvatar);
		Bundle extras =getIntent().getExtras();

		// RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, at the cost of
		// transparency.
		defaultOptions = new DisplayImageOptions.Builder()
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		 .defaultDisplayImageOptions(defaultOptions)
		 .build();
		// The loader is a process-wide singleton, and each onCreate passes it this configuration.
		imageLoader.init(config);
		
		imageLoader.displayImage(extras.getString("avatar"), imgAvatar,defaultOptions);

		txtName = (TextView)findViewById(R.id.txtName);
		txtName.setText(extras.getString("name"));
		
		txtMobile = (TextView)findViewById(R.id.txtMobile);
		txtMobile.setText(extras.getString("mobile"));
		
		displayName = (EditText)findViewById(R.id.displayName);
		displayName.setText(extras.getString("name"));
		// Places the cursor after the prefilled name so typing continues from the end.
		displayName.setSelection(displayName.getText().length());
		
		email = (TextView)findViewById(R.id.email);
		email.setText(extras.getString("email"));
	}

	private void findViewActionBar(View actionBarView) {
		btnBack = (ImageButton)actionBarView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		txtDone = (TextView)actionBarView.findViewById(R.id.txtDone);
		txtDone.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				JSONObject json = new JSONObject();
				JSONObject auth = new JSONObject();
				JSONObject account = new JSONObject();
				try {
					auth.put("access_token",access_token);
					// The text is sent exactly as typed, including when it is empty or only
					// whitespace.
					account.put("screen_name",displayName.getEditableText().toString());
					
					json.put("auth", auth);
					json.put("account", account);
					UpdateProfileRequest req = new UpdateProfileRequest(UpdateNameActivity.this, json) {
						@Override
						protected void doSuccessFunction(JSONObject result) throws JSONException {
							// Kept locally under the key login and sign-up write.
							sharedpreferences.edit().putString("screen_name", account.getString("screen_name")).commit();
							super.doSuccessFunction(result);
						}
					};
					req.execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
