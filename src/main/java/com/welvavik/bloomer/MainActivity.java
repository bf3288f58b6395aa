/*
 * Runs the sign-up screen. All taps go through one onClick switch: tapping the background hides
 * the keyboard, two links open the login and forgot-password screens, and an eye icon shows or
 * hides the password. On sign-up, a fresh 8-character key encrypts the phone and password, and the
 * key is itself encrypted. Both go into a JSON payload handed to RegisterSendCodeRequest. Repeat
 * sends are throttled by a "last_sent" time in seconds from the default preferences, which this
 * class reads but never writes.
 */
package com.welvavik.bloomer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.activity.DefaultActivity;
import com.welvavik.bloomer.request.RegisterSendCodeRequest;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DefaultActivity implements View.OnClickListener {
	GoogleCloudMessaging gcm;
	String regid;
	private TextView txtLogin;
	private LinearLayout mainContent;
	String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
	private Button btnSignUp;
	SharedPreferences preferences;
	private EditText phone, password;
	private TextView txrError, txtFogotPass;
	private ImageView showPass;
	/**
	 * Tracks whether the password is shown in plain text; false matches the masked input type set
	 * in onCreate.
	 */
	private boolean show_pass = false;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
		// Read only by the sign-up throttle in onClick.
		preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		getSupportActionBar().hide();
		
		//finds view components
		txtFogotPass = (TextView) findViewById(R.id.txtFogotPass);
		txtFogotPass.setOnClickListener(this);
		btnSignUp = (Button) findViewById(R.id.btnSignUp); 
		btnSignUp.setOnClickListener(this);
		phone =(EditText) findViewById(R.id.phone); 
		txrError = (TextView) findViewById(R.id.txrError);
		txtLogin = (TextView)findViewById(R.id.txtLogin);/*initializes login text and set click event on
		login text.*/
		txtLogin.setOnClickListener(this);
		mainContent = (LinearLayout)findViewById(R.id.mainContent);
		mainContent.setOnClickListener(this);
		password = (EditText)findViewById(R.id.password);
		// Masked at start so the field agrees with show_pass being false.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);//May hide char for password
		showPass = (ImageView) findViewById(R.id.showPass);
		showPass.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed(){
	    super.onBackPressed();
	    // Plays the reverse of the slide used on entry.
	    overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainContent:
			hideKeyboard();
			break;
		case R.id.txtLogin:
			Intent login = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(login);
			break;
		case R.id.showPass:
			// Flips the icon, the input type and the flag together so the three stay in step.
			if(show_pass) {
				showPass.setImageResource(R.drawable.hide_password_icon);
				password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				show_pass=false;
			} else {
				showPass.setImageResource(R.drawable.see_password_icon);
				password.setInputType(InputType.TYPE_CLASS_TEXT);
				show_pass=true;
			}
	        break;
		case R.id.txtFogotPass:
			Intent fogotPassIntent = new Intent(MainActivity.this ,FogotPassStepOneActivity.class);
			startActivity(fogotPassIntent);
	        break;
		case R.id.btnSignUp:
			// last_sent is in seconds, since it is compared with milliseconds divided by 1000; the
			// default 0 lets the first send through. With last_sent 1000 and now 1030, 30 < 60, so
			// the error shows and nothing is sent; at 1060 the difference is 60 and sending goes
			// ahead.
			int last_sent = preferences.getInt("last_sent",0);
			if((System.currentTimeMillis() / 1000L)-last_sent < 60) {
		      	txrError.setText("Please wait up for 1 minutes");
				txrError.setVisibility(View.VISIBLE);
				break;
			}
			JSONObject jsonobj = new JSONObject();
	        try {
				CipherCrypt cipherCrypt = new CipherCrypt();
				// A new key is made on each tap. credential is encrypted under it with
				// Config.APP_KEY, and secret_client carries the key encrypted by a no-argument
				// CipherCrypt, so the two fields belong together.
				String value_encrypted = StringUtils.generateSessionKey(8);
				String secret_client = cipherCrypt.encryptText(value_encrypted);
				CipherCrypt cipherCryptCredential = new CipherCrypt(Config.APP_KEY,value_encrypted);
				// Plain text is "+84-", the phone, "+|+", then the password; phone "912345678"
				// with password "abc" gives "+84-912345678+|+abc". Neither field is checked, so
				// empty input is still sent.
				String credential = cipherCryptCredential.encryptText("+84-"+phone.getText().toString()+"+|+"+password.getText().toString());
				jsonobj.put("credential", credential);
				jsonobj.put("secret_client", secret_client);
				jsonobj.put("app_id",Config.APP_ID);
				// Gets the error view so the request can write its own messages to the same place
				// as the throttle message.
				RegisterSendCodeRequest registerRequest = new RegisterSendCodeRequest(this, jsonobj, txrError);
				registerRequest.execute();
		        break;
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	private void hideKeyboard() {
		View view = this.getCurrentFocus();
	    // With nothing focused there is no window token to use, so nothing is done.
	    if (view != null) {
	    	InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE); 
	    	inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	   	}
	}
}
