/*
 * Reads the gender and an optional avatar URL from the intent extras in onCreate and shows the
 * avatar. On the button it builds the register body from those extras, the stored preferences and
 * the typed name. Sending and handling the reply are left to RegisterRequest; this screen only
 * supplies the body and how it is sent again.
 */
package com.welvavik.bloomer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloomer.activity.DefaultActivity;
import com.welvavik.bloomer.request.RegisterRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last sign-up step: the display name. It is sent with the gender chosen before and the tokens
 * stored by the verify step; RegisterRequest stores the session and opens the race board.
 */
public class InfomationRegisterActivity extends DefaultActivity implements View.OnClickListener {
	private ImageView imgAvatar;
	private EditText displayName;
	private Button btnRegister;
	private TextView txrError;
	private int gender;
	SharedPreferences preferences;
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infomation_register);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		getSupportActionBar().hide();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
		displayName = (EditText) findViewById(R.id.displayName);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		txrError = (TextView) findViewById(R.id.txrError);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getInt gives 0 when the key is absent, and gender stays 0 when there are no extras
			// at all.
			gender = extras.getInt("gender");
			// Only given when the login reply held an avatar.
			if (extras.containsKey("avatar_url")) {
				// The shared loader must be initialised before displayImage may be used.
				imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
				imageLoader.displayImage(extras.getString("avatar_url"), imgAvatar);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so the reverse slide replaces the default exit animation.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRegister) {
			register();
		}
	}

	/**
	 * Read again on every send, so a resend after a token refresh uses the new access token.
	 */
	private void register() {
		try {
			JSONObject json = new JSONObject();
			// An empty string goes out when no access token is stored; the device token falls back
			// to getAndroidId.
			json.put("access_token", preferences.getString("access_token", ""));
			json.put("device_token", preferences.getString("device_token", getAndroidId()));
			json.put("gender", gender);
			// Sent as typed, with no trimming or empty check.
			json.put("screen_name", displayName.getText().toString());
			new RegisterRequest(this, json, txrError) {
				@Override
				protected void doMainFunction() {
					// Rebuilds and sends the body again, reading the preferences afresh, before
					// the base behaviour runs.
					register();
					super.doMainFunction();
				}
			}.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
