/*
 * A base activity for signed-in screens. It colors the action bar and, on every resume, sends the
 * user to login and finishes when "uid" is missing from the default shared preferences. Unlike
 * DefaultAuthActivity, it neither sets the chat notification flag nor starts the chat notification
 * service. It also exposes the pixel sizes of the horizontal and vertical race-line bitmaps.
 */
package com.welvavik.bloomer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.welvavik.bloomer.LoginActivity;
import com.welvavik.bloomer.R;

public class DefaultAuthNotPullNotificationChatActivity extends ActionBarActivity {
	/**
	 * Assigned in onCreate, which always runs before onResume reads it.
	 */
	SharedPreferences sharedpreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ActionBar bar = getSupportActionBar();
    	bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E66464")));
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
     }
    
    @Override
    protected void onResume() {  
        // Checked on every resume before super.onResume(). Without a session this screen closes
        // behind login, so backing out of login does not land here again.
        if (!sharedpreferences.contains("uid")) {
        	Intent mainIntent = new Intent(DefaultAuthNotPullNotificationChatActivity.this, LoginActivity.class);
        	DefaultAuthNotPullNotificationChatActivity.this.startActivity(mainIntent);
        	finish();
        } 	
    	super.onResume();
    }
    
	  /**
	   * Closes the activity directly rather than using the default back handling.
	   */
	  @Override
	  public void onBackPressed() {
		  finish();
	  }
		/**
		 * Width in pixels of the horizontal race-line bitmap as decoded from resources; the other
		 * three helpers read the height, or the vertical line's width and height, in the same way.
		 */
		public int horizontal_line_width() {
			BitmapDrawable bd_horizontal_line = (BitmapDrawable) this.getResources().getDrawable(R.drawable.raceline_horizontal);
			 return bd_horizontal_line.getBitmap().getWidth();
		}
		
		public int horizontal_line_height() {
			BitmapDrawable bd_horizontal_line = (BitmapDrawable) this.getResources().getDrawable(R.drawable.raceline_horizontal);
			 return bd_horizontal_line.getBitmap().getHeight();
		}

		public int vertical_line_width() {
			BitmapDrawable bd_vertical_line = (BitmapDrawable) this.getResources().getDrawable(R.drawable.raceline_vertical);
			 return bd_vertical_line.getBitmap().getWidth();
		}
	
		public int verticle_line_height() {
			BitmapDrawable bd_vertical_line = (BitmapDrawable) this.getResources().getDrawable(R.drawable.raceline_vertical);
			 return bd_vertical_line.getBitmap().getHeight();
		}
   
}
