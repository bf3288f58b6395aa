/*
 * A tap on Login starts a background push registration, then builds the login body on the UI
 * thread from the fields as they stand at that moment and hands it to LoginRequest. Other taps
 * toggle password visibility, hide the keyboard or open the sign-up and password-reset screens.
 * The GoogleCloudMessaging instance is created once and kept for later taps.
 */
package com.welvavik.bloomer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.activity.DefaultActivity;
import com.welvavik.bloomer.request.LoginRequest;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Login screen: sends the phone number and password, encrypted as for sign-up, with this
 * device's id and push token. LoginRequest opens the next screen.
 */
public class LoginActivity extends DefaultActivity implements View.OnClickListener {
	GoogleCloudMessaging gcm;
	/**
	 * Sender id passed to gcm.register.
	 */
	String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	private LinearLayout mainContent;
	private Button btnLogin;
	private EditText phone, password;
	private TextView txrError, txtSignUp, txtFogotPass;
	private ImageView showPass;
	/**
	 * Tracks the showPass toggle; false means the field masks its text, matching the input type
	 * set in onCreate.
	 */
	private boolean show_pass = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		getSupportActionBar().hide();

		mainContent = (LinearLayout) findViewById(R.id.mainContent);
		mainContent.setOnClickListener(this);
		phone = (EditText) findViewById(R.id.phone);
		password = (EditText) findViewById(R.id.password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		showPass = (ImageView) findViewById(R.id.showPass);
		showPass.setOnClickListener(this);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		txtSignUp = (TextView) findViewById(R.id.txtSignUp);
		txtSignUp.setOnClickListener(this);
		txtFogotPass = (TextView) findViewById(R.id.txtFogotPass);
		txtFogotPass.setOnClickListener(this);
		txrError = (TextView) findViewById(R.id.txrError);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainContent:
			hideKeyboard();
			break;
		case R.id.txtSignUp:
			startActivity(new Intent(LoginActivity.this, MainActivity.class));
			break;
		case R.id.txtFogotPass:
			startActivity(new Intent(LoginActivity.this, FogotPassStepOneActivity.class));
			break;
		case R.id.showPass:
			// Each tap swaps the icon and the input type together, so the icon always matches what
			// the field shows.
			if (show_pass) {
				showPass.setImageResource(R.drawable.hide_password_icon);
				password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				show_pass = false;
			} else {
				showPass.setImageResource(R.drawable.see_password_icon);
				password.setInputType(InputType.TYPE_CLASS_TEXT);
				show_pass = true;
			}
			break;
		case R.id.btnLogin:
			login();
			break;
		default:
			break;
		}
	}

	/**
	 * The push registration blocks on the network, so it runs off the main thread; the request is
	 * built back on the UI thread. A failed registration sends an empty notification_token.
	 */
	private void login() {
		// Each tap starts its own task, so repeated taps register and send the login again.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					msg = gcm.register(PROJECT_NUMBER);
				} catch (IOException ex) {}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// Runs on the UI thread, so the EditTexts are read when registration finishes, not
				// when Login was tapped.
				JSONObject json = new JSONObject();
				try {
					// One session key encrypts the credential and goes out itself encrypted as
					// secret_client; the payload is "+84-<phone>+|+<password>" as for sign-up.
					String value_encrypted = StringUtils.generateSessionKey(8);
					String secret_client = new CipherCrypt().encryptText(value_encrypted);
					CipherCrypt cipherCryptCredential = new CipherCrypt(Config.APP_KEY, value_encrypted);
					// E.g. phone 912345678 and password abc give the plaintext +84-912345678+|+abc
					// before encryption.
					String credential = cipherCryptCredential.encryptText("+84-" + phone.getText().toString()
							+ "+|+" + password.getText().toString());
					json.put("credential", credential);
					json.put("secret_client", secret_client);
					json.put("app_id", Config.APP_ID);
					json.put("device_token", getAndroidId());
					json.put("notification_token", msg);
					// txrError is handed over together with the body; this screen never writes to
					// it.
					new LoginRequest(LoginActivity.this, json, txrError).execute();
				} catch (Exception e) {
					// Any failure while building the body or starting the request is only logged:
					// no request goes out and nothing is shown.
					e.printStackTrace();
				}
			}
		}.execute();
	}

	private void hideKeyboard() {
		// Only the focused view's window token can close the keyboard; with no focus there is
		// nothing to hide.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
