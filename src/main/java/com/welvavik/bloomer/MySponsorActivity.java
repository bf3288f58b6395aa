/*
 * Shows the signed-in user's sponsors. onCreate reads the saved access_token and flower count from
 * the default preferences, installs a custom action bar whose back button finishes the screen, and
 * links the explore and favorite buttons to their list screens. onResume starts a MySponsorRequest
 * with the token and the list view each time the screen returns to the front, so the list is
 * fetched again after coming back from another screen.
 */
package com.welvavik.bloomer;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.request.MySponsorRequest;

public class MySponsorActivity extends DefaultAuthActivity implements View.OnClickListener {
	SharedPreferences sharedpreferences;
	private ImageButton btnBack;
	private String access_token;
	private TextView txtNumberFlower;
	private ListView listView;
	private ImageButton btnExplore, btnFavorite;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_sponsor);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// Falls back to an empty string when no token is stored, and that empty value is still
		// passed to each request.
		this.access_token = sharedpreferences.getString("access_token", "");
		// Custom display mode replaces the default title with the layout set on the next line.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_my_sponsor);
		View actionBarView = getSupportActionBar().getCustomView();
		this.findViewActionBar(actionBarView);
		listView = (ListView)findViewById(R.id.listView);
		btnExplore = (ImageButton) findViewById(R.id.btnExplore);
		btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
		btnExplore.setOnClickListener(this);
		btnFavorite.setOnClickListener(this);
		txtNumberFlower = (TextView) findViewById(R.id.txtNumberFlower);
		// Read once here with a default of "0"; onResume does not refresh it, so a change only
		// shows when the screen is recreated.
		txtNumberFlower.setText(sharedpreferences.getString("num_flower", "0"));
	}
	
	@Override
	  protected void onResume() {
	    super.onResume();
		// Runs on the first start as well as on every return, filling listView each time.
		MySponsorRequest mySponsorRequest = new MySponsorRequest(this, this.access_token, this.listView);
		mySponsorRequest.execute();
	  }
	
	/**
	 * The back button lives in the custom action bar view, so it must be found there and not
	 * through findViewById on the activity.
	 */
	private void findViewActionBar(View actionBarView) {
		btnBack = (ImageButton)actionBarView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish(); 
		    }
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFavorite:
			Intent favoriteIntent = new Intent(MySponsorActivity.this ,ListFacesFavotiteActivity.class);
			startActivity(favoriteIntent);
		    break;
		case R.id.btnExplore:
			Intent exploreIntent = new Intent(MySponsorActivity.this ,ListFacesExploreActivity.class);
			startActivity(exploreIntent);
		    break;
		}
	}
}
