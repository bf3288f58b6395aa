/*
 * A base activity for screens shown before sign-in. It colors the action bar and, on every resume,
 * opens RaceActivity when the default shared preferences already contain "uid".
 */
package com.welvavik.bloomer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.welvavik.bloomer.RaceActivity;

public class DefaultActivity extends  ActionBarActivity {
	SharedPreferences sharedpreferences;
	
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                ActionBar bar = getSupportActionBar();
        		bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#DF2F44")));
        		// Uses the application context, so this is the same preferences file that the auth
        		// base activities read for "uid".
        		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        

    @Override
    protected void onResume() {
    	super.onResume();	
    	// This activity does not finish, so it stays on the back stack beneath RaceActivity and
    	// redirects again each time it resumes.
    	if (sharedpreferences.contains("uid")){
    		Intent raceIntent = new Intent(this, RaceActivity.class);
    		startActivity(raceIntent);	
    	}
    }
    /**
     * Reads the device's ANDROID_ID from Settings.Secure through this activity's content resolver.
     */
    public String getAndroidId() {
		String android_id = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		return android_id;		
	}
	

}
