/*
 * Fetches the same own-profile endpoint as the profile screen but fills the settings views: name,
 * mobile, email, birthday, gender, location and avatar. A LoadingDialog is shown in onPreExecute
 * and dismissed as the first step of onPostExecute, so it closes on both the success and error
 * paths. On success it also wires the change-name row to open UpdateNameActivity with the current
 * values; otherwise the server's error message is toasted.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.UpdateNameActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSettingRequest extends AsyncTask<String, String, JSONObject> {

	private String url = Config.PRE_SERVER +"account/profile.me";
	
	private Context context;
	private String access_token;
	private String uid;

	private TextView txtTitleUpdate;
	private ImageView imgAvatar;
	private TextView txtEmail;
	private TextView displayName;
	private TextView email;
	private TextView txtValueDOB;
	private TextView txtValueGender;
	private EditText living;
	private TableRow actionChangeName;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions defaultOptions;
    LoadingDialog loading;
	
	public ProfileSettingRequest(Context context, String access_token, String uid, 
			TextView txtTitleUpdate, ImageView imgAvatar, TextView txtEmail, TextView displayName, 
			TextView email, TextView txtValueDOB, TextView txtValueGender, EditText living, TableRow actionChangeName) {
		
		this.context = context;
		this.access_token = access_token;
		this.uid =  uid;
		this.imgAvatar = imgAvatar;
		this.txtEmail = txtEmail;
		this.displayName = displayName;
		this.email = email;
		this.txtValueDOB = txtValueDOB;
		this.txtValueGender = txtValueGender;
		this.living = living;
		this.txtTitleUpdate = txtTitleUpdate;
		this.actionChangeName = actionChangeName;
		
		
	    // Plain RGB_565 options without rounding or cache flags; they are also given to the
	    // configuration as its defaults.
	    defaultOptions = new DisplayImageOptions.Builder()

	        .bitmapConfig(Bitmap.Config.RGB_565)

	        .build();
	    
        // Takes effect only if no earlier task has already initialised the singleton.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
        	.defaultDisplayImageOptions(defaultOptions)
        	.build();
        imageLoader.init(config);
        loading = new LoadingDialog(context);

	}
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
		// Shown on the UI thread before doInBackground starts.
		loading.showLoadingDialog();
    }
	@Override
	protected JSONObject doInBackground(String... params) {

        JsonParser jParser = new JsonParser(context);

		JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token);

		return json;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
			// Dismissed before any parsing, so a JSONException below cannot leave the dialog open.
			loading.dismissLoadingDialog();
		try {
			if (json.getString("status").equals("success")){
				// Declared final so the click listener can read the same response object later.
				final JSONObject user = json.getJSONObject("user");
				
				txtTitleUpdate.setText(user.getString("name"));
				// org.json's getString returns the literal "null" for a JSON null, which is
				// replaced here with an empty string.
				txtEmail.setText(user.getString("mobile").equals("null")?"":user.getString("mobile"));
				displayName.setText(user.getString("name"));
				email.setText(user.getString("email"));
				txtValueDOB.setText(user.getString("birthday"));
				// Gender 0 shows "Female"; any other integer shows "Male".
				txtValueGender.setText(user.getInt("gender")==0?"Female":"Male");
				living.setText(user.getString("living_in"));
				// Moves the cursor to the end of the inserted location text.
				living.setSelection(living.getText().length());
				
				
				// The avatar URL is built from the constructor's uid, not from the response, and
				// the same URL is passed to UpdateNameActivity.
				imageLoader.displayImage(Config.PRE_SERVER + "picture/himage/" + uid + "/s", imgAvatar, defaultOptions);
				
				actionChangeName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent updateName = new Intent(context, UpdateNameActivity.class);
						
    					updateName.putExtra("avatar", Config.PRE_SERVER + "picture/himage/" + uid + "/s");
					
						// Values are read again at tap time; if a key is missing, the remaining
						// extras are skipped but the activity still starts.
						try {
							updateName.putExtra("name", user.getString("name"));
							updateName.putExtra("mobile", user.getString("mobile").equals("null")?"":user.getString("mobile"));
							updateName.putExtra("email", user.getString("email"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						context.startActivity(updateName);
					}
				});
	
			} else {
				JSONObject error = json.getJSONObject("error");
				
				String msg = error.getString("msg");
				
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public int pxFromDp(final float dp) {
	    // Same truncating conversion: 10 dp at density 2.0 gives 20 px.
	    return (int) (dp * context.getResources().getDisplayMetrics().density);
	}
	
	public int dpFromPx(final float px) {
		// 31 px at density 2.0 gives 15.5, truncated to 15.
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

}
