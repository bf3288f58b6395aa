/*
 * Second recovery step: shows the avatar passed in the "avatar" extra with rounded corners, and
 * sends the typed code for checking. On Done, the forget id stored in default preferences and the
 * code go out as "f_id" and "active_code" in a FogetPassVerifyCodeRequest, which is handed the
 * error label.
 */
package com.welvavik.bloomer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavik.bloomer.request.FogetPassVerifyCodeRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassStepTwoActivity extends Activity implements View.OnClickListener {
	private TextView txtDone;
	private EditText code;
	private TextView txrError;
	private ImageView avatar;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions imgOptions;
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pass_step_two);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		// RoundedBitmapDisplayer takes the corner radius in pixels; these options are passed
		// explicitly when the avatar is displayed.
		imgOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(150))
		.cacheInMemory(true).cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The shared ImageLoader singleton is configured here without default display options.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
		imageLoader.init(config);
		
		
		// Unlike the other screens, this one allows missing extras; without an "avatar" key the
		// image view keeps its layout content.
		Bundle b = getIntent().getExtras();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		txtDone = (TextView) findViewById(R.id.txtDone);
		txtDone.setOnClickListener(this);
		avatar = (ImageView) findViewById(R.id.avatar);
		code = (EditText) findViewById(R.id.code);
		txrError = (TextView) findViewById(R.id.txrError);
		
		if (b != null) {
			if (b.containsKey("avatar")) {
				imageLoader.displayImage(b.getString("avatar"), avatar, imgOptions);
			}
		}
	}
	
	@Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtDone:
			try {
				JSONObject jsonobj = new JSONObject();
				// The id is sent as an int and falls back to 0 when it was never stored.
				jsonobj.put("f_id", preferences.getInt("forget_id", 0));
				// The code is sent as typed, with no trimming or length check.
				jsonobj.put("active_code", code.getText().toString());
				FogetPassVerifyCodeRequest fogetPassVerifyCodeRequest = new FogetPassVerifyCodeRequest(
						this, jsonobj, txrError);
				fogetPassVerifyCodeRequest.execute();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
}
