/*
 * Finishes password recovery by taking a new password twice and sending it encrypted. Two text
 * watchers keep the tick icons in step with the fields, and the Done handler uses those ticks as
 * its only validation. completeChangePassword makes a session key, encrypts that key with a
 * default CipherCrypt to form secret_client, and uses it with Config.APP_KEY to encrypt the forget
 * id and the password into credential. The request also carries the device ANDROID_ID and
 * Config.APP_ID.
 */
package com.welvavik.bloomer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.request.FogetPassCompleteRequest;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class FogotPassStepThreeActivity extends Activity {
	private TextView txrError;
	private EditText password;
	private EditText passWordConfirm;
	private ImageView correctPass;
	private ImageView corectPassConfirm;
	private TextView txtDone;
	private String value_encrypted, secret_client, credential;
	SharedPreferences preferences;
	GoogleCloudMessaging gcm;
	String regid;
	String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fogot_pass_step_three);
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		txrError = (TextView) findViewById(R.id.txrError);
		password = (EditText) findViewById(R.id.password);
		passWordConfirm = (EditText) findViewById(R.id.passwordConfirm);
		correctPass = (ImageView) findViewById(R.id.correctPass);
		corectPassConfirm = (ImageView) findViewById(R.id.correctPassConfirm);
		txtDone = (TextView) findViewById(R.id.txtDone);

		// listening a change of form focus password
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The password tick is shown only while the field is non-empty.
				if (password.getText().length() > 0)
					correctPass.setVisibility(View.VISIBLE);
				else
					correctPass.setVisibility(View.GONE);
				// The confirm tick follows edits of this field too.
				if (password.getText().toString()
						.equals(passWordConfirm.getText().toString()))
					corectPassConfirm.setVisibility(View.VISIBLE);
				else
					corectPassConfirm.setVisibility(View.GONE);
			}
		});
		// listening a change of form focus password confirm
		passWordConfirm.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Two empty fields count as equal and show the confirm tick, but the password tick
				// stays hidden, so Done still refuses.
				if (password.getText().toString()
						.equals(passWordConfirm.getText().toString())) {
					corectPassConfirm.setVisibility(View.VISIBLE);
				} else {
					corectPassConfirm.setVisibility(View.GONE);
				}

			}
		});

		txtDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Proceeding requires a non-empty password and an exact match: "abc" and "abc"
				// pass, while "abc" and "abd" show the toast.
				if(correctPass.getVisibility()==View.GONE||corectPassConfirm.getVisibility()==View.GONE){
					Toast.makeText(getBaseContext(), "Please enter correct data", Toast.LENGTH_SHORT).show();
				}else{
					completeChangePassword();
				}
			}
		});
		
	}
	
	public void completeChangePassword(){
		JSONObject jsonobj = new JSONObject();
		try {
			CipherCrypt cipherCrypt = new CipherCrypt();
			// The value from StringUtils.generateSessionKey(8) is the key material for credential
			// and, once encrypted, is also sent as secret_client.
			value_encrypted = StringUtils.generateSessionKey(8);
			secret_client = cipherCrypt.encryptText(value_encrypted);
			CipherCrypt cipherCryptCredential = new CipherCrypt(Config.APP_KEY,
					value_encrypted);
			credential = cipherCryptCredential
					.encryptText(String.valueOf(preferences.getInt("forget_id", 0))
							+ "+|+"+password.getText().toString());
			String device_id = getAndroidId();
			jsonobj.put("credential", credential);
			jsonobj.put("device_token", device_id);
			jsonobj.put("secret_client", secret_client);
			jsonobj.put("app_id", Config.APP_ID);
			FogetPassCompleteRequest fogetPassCompleteRequest = new FogetPassCompleteRequest(this, jsonobj, txrError);
			fogetPassCompleteRequest.execute();
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The ANDROID_ID value is sent as device_token.
	 */
	public String getAndroidId() {
		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return android_id;
	}
}
