/*
 * A base activity for screens that need a signed-in user, meaning "uid" is present in the default
 * shared preferences. On resume, without a session it opens login and closes. Otherwise it sets
 * "app_notification_running", records its own simple class name as the owner, and starts
 * ChatNotificationServices unless that service is already running. On stop it clears the flag only
 * if it is still the recorded owner. It also offers helpers that return the pixel sizes of bitmap
 * drawables for layout math.
 */
package com.welvavik.bloomer.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.welvavik.bloomer.LoginActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.services.ChatNotificationServices;

public class DefaultAuthActivity extends ActionBarActivity {
	SharedPreferences sharedpreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ActionBar bar = getSupportActionBar();
    	bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E66464")));
    	// Zero elevation removes the action bar's shadow.
    	bar.setElevation(0);
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
     }
    
    @Override
    protected void onResume() {  	
        // Checked before super.onResume(). Without a session this screen closes behind login, so
        // backing out of login does not land here again.
        if (!sharedpreferences.contains("uid")) {
        	Intent mainIntent = new Intent(DefaultAuthActivity.this, LoginActivity.class);
        	DefaultAuthActivity.this.startActivity(mainIntent);
        	finish();
        }else {
			startServicesChatNotification();
        }
    	super.onResume();
    }
    
	/**
	 * When one of these activities opens another, the new one's onResume runs before the old one's
	 * onStop. The owner name has already changed by then, so the old activity leaves the flag set.
	 */
	@Override
	public void onStop() {    	
		stopServicesChatNotification();
		
	    super.onStop();
	}
    
	  /**
	   * Closes the activity directly instead of using the default back handling.
	   */
	  @Override
	  public void onBackPressed() {
		  finish();
	  }
	  
	  /**
	   * Returns the decoded bitmap width in pixels for the given resource id; the cast throws if
	   * the resource is not a BitmapDrawable.
	   */
	  public int get_view_width(int id) {
			BitmapDrawable bd_view = (BitmapDrawable) this.getResources().getDrawable(id);
			 return bd_view.getBitmap().getWidth();
		}
		public int get_view_height(int id) {
			BitmapDrawable bd_view = (BitmapDrawable) this.getResources().getDrawable(id);
			 return bd_view.getBitmap().getHeight();
		}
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
		public int arrow_status_height(){
			BitmapDrawable bd_bubble_status_center = (BitmapDrawable) this.getResources().getDrawable(R.drawable.bubble_status_center);
			 return bd_bubble_status_center.getBitmap().getHeight();
		}
		/**
		 * Adds a fixed 10 pixels to the flower button's height; for example, 96 becomes 106.
		 */
		public int menu_bottom_height(){
			BitmapDrawable bd_flower = (BitmapDrawable) this.getResources().getDrawable(R.drawable.button_flower_normal);
			 return bd_flower.getBitmap().getHeight()+10;
		}

	    protected void startServicesChatNotification() {
	    	// Each commit writes synchronously. The owner name written here is what
	    	// stopServicesChatNotification compares against.
	    	sharedpreferences.edit().putBoolean("app_notification_running",true).commit();
	    	sharedpreferences.edit().putString("activity_notification_running", getClass().getSimpleName()).commit();
	    	// Starts the service only when no running instance is found, so repeated resumes do
	    	// not start a second one.
	    	if (!checkChatNotificationService()){
	    	    Intent chatNotificationServices = new Intent(getBaseContext(), ChatNotificationServices.class);
	    	    startService(chatNotificationServices);
	    	    Log.e("start","start");
	    	}else{
	    	    Log.e("start","no start");
	    	}
	    }
	    protected void stopServicesChatNotification() {
	    	// Defaults to "" when no owner has been recorded, so nothing is changed.
	    	if (sharedpreferences.getString("activity_notification_running", "").equals(getClass().getSimpleName())){
	    		sharedpreferences.edit().putBoolean("app_notification_running",false).commit();
	    	}
	    }
		public String getAndroidId() {
			String android_id = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			return android_id;		
		}
		
		/**
		 * Scans every running service (the limit is Integer.MAX_VALUE) and compares fully
		 * qualified class names. The loop keeps going after a match, but the result stays true.
		 */
		public boolean checkChatNotificationService(){  
	        boolean checkService = false;  
	        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);;  
	        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {  
	            if ("com.welvavik.bloomer.services.ChatNotificationServices".equals(service.service.getClassName())) {  
	            	checkService = true;  
	            }  
	        }  
	        return checkService;  
	    }  

}
