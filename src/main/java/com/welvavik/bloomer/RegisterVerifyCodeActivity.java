/*
 * Shows the screen where a user enters the code received during registration and can ask for that
 * code to be sent again. Tapping the bottom layout sends a resend request built from the
 * credential and secret_client passed in the intent extras, at most once every 60 seconds
 * according to the stored last_sent time. Tapping Enter first registers with Google Cloud
 * Messaging on a background thread. It then, on the UI thread, encrypts the mobile id and the
 * typed code under a fresh session key and sends them, with the device and notification tokens,
 * through RegisterVerifyCodeRequest, which is also handed the error TextView.
 */
package com.welvavik.bloomer;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.activity.DefaultActivity;
import com.welvavik.bloomer.request.RegisterReSendCodeRequest;
import com.welvavik.bloomer.request.RegisterVerifyCodeRequest;
import com.welvavik.bloomer.utils.CipherCrypt;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.StringUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterVerifyCodeActivity extends DefaultActivity  implements
        View.OnClickListener {

    private EditText code;
    private LinearLayout layoutBottom;
    private Button btnEnter;
    private TextView txrError;

    /**
     * Created on the first Enter tap and reused on later taps.
     */
    GoogleCloudMessaging gcm;
    String regid;

    String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
    SharedPreferences preferences;

    Bundle extras;

    /**
     * Rebuilt on every Enter tap. value_encrypted is the fresh session key, secret_client is that
     * key encrypted by a default CipherCrypt, and credential is the mobile id and code encrypted
     * with APP_KEY and the session key.
     */
    private String credential;
    private String secret_client;
    private String value_encrypted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        // The screen enters with the left transitions, and every way out of it here uses the right
        // ones.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        getSupportActionBar().hide();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Can be null. onClick treats null extras, or extras lacking credential or secret_client,
        // as a reason to close the screen instead of resending.
        extras =getIntent().getExtras();
        btnEnter = (Button)findViewById(R.id.btnEnter);
        btnEnter.setOnClickListener(this);
        layoutBottom = (LinearLayout)findViewById(R.id.layoutBottom);layoutBottom.setOnClickListener(this);
        txrError =(TextView)findViewById(R.id.txrError);
        code = (EditText)findViewById(R.id.code);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case  R.id.layoutBottom:
                if (extras != null)
                {
                    if (extras.containsKey("credential")&& extras.containsKey("secret_client")) {

                        // Throttle in whole seconds against the current Unix time. For example,
                        // last_sent 1000 and now 1030 give 30, which is under 60, so only the
                        // toast appears; when nothing is stored the default 0 lets any current
                        // time pass.
                        int last_sent = preferences.getInt("last_sent", 0);
                        long curr_sent = System.currentTimeMillis()/ 1000L;
                        if (curr_sent - last_sent < 60)
                        {
                            Toast.makeText(RegisterVerifyCodeActivity.this,"Please wait up for 1 minutes", Toast.LENGTH_LONG).show();
                        }
                        else {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("credential", extras.getString("credential"));
                                json.put("secret_client", extras.getString("secret_client"));
                                json.put("app_id", Config.APP_ID);
                                // The resend reuses the credential and secret_client that the
                                // previous screen passed in, not the values built by the Enter
                                // path.
                                RegisterReSendCodeRequest reqSendCode = new RegisterReSendCodeRequest(this, json);
                                reqSendCode.execute();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            catch (Exception e){e.printStackTrace();}
                        }
                    }
                    else {
                        finish();
                        overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                    }
                }
                else {
                    finish();
                    overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
                }
                break;
            case  R.id.btnEnter:
                // GCM registration blocks on the network, so it runs in doInBackground; the
                // request is built in onPostExecute, back on the UI thread where the code field
                // can be read.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String msg = "";
                        try {
                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                            }
                            // On IOException msg stays empty, so the verify request is still sent,
                            // with an empty notification_token.
                            msg = gcm.register(PROJECT_NUMBER);

                        } catch (IOException ex) {}
                        return msg;
                    }
                    @Override
                    protected void onPostExecute(String msg) {
                        JSONObject json = new JSONObject();
                        try {
                            CipherCrypt cipherCrypt = new CipherCrypt();
                            // The session key comes from StringUtils.generateSessionKey(8) and
                            // leaves the device only in encrypted form, as secret_client.
                            value_encrypted = StringUtils.generateSessionKey(8);
                            secret_client = cipherCrypt.encryptText(value_encrypted);

                            CipherCrypt cipherCryptCredential = new CipherCrypt(Config.APP_KEY,value_encrypted);
                            // The plaintext is mobile_id, the separator +|+ and the typed code;
                            // for example, mobile_id 42 and code 1234 give 42+|+1234, and a
                            // missing mobile_id gives 0.
                            credential = cipherCryptCredential.encryptText(preferences.getInt("mobile_id",0) + "+|+" + code.getText().toString());

                            String device_id = getAndroidId();
                            json.put("credential", credential);
                            json.put("device_token", device_id);
                            json.put("notification_token", msg);
                            json.put("secret_client", secret_client);
                            json.put("app_id", Config.APP_ID);
                            RegisterVerifyCodeRequest req = new RegisterVerifyCodeRequest(RegisterVerifyCodeActivity.this, json,txrError);
                            req.execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        catch (Exception e){e.printStackTrace();}
                    }
                }.execute(null, null, null);
                break;

        }
    }

}
