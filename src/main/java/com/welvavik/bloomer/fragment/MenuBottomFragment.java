/*
 * Provides a bottom navigation bar for the app's main screens. Four tabs start the race, explore,
 * store and profile activities, and the tab matching the host activity is drawn pressed and
 * disabled. A flower button shows the user's flower count, read from the default SharedPreferences
 * key num_flower and refreshed in onResume by a GetNumberFlowerRequest. A text watcher on the
 * count view activates or greys out the button whenever the text changes. onCreate must run before
 * onCreateView, because view setup reads the activity, preferences and display metrics it stores.
 */
package com.welvavik.bloomer.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.welvavik.bloomer.BuyFlowerActivity;
import com.welvavik.bloomer.Class.ButtonGiveFlowerClickListener;
import com.welvavik.bloomer.ListFacesExploreActivity;
import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.RaceActivity;
import com.welvavik.bloomer.request.GetNumberFlowerRequest;

public class MenuBottomFragment extends Fragment implements View.OnClickListener{
	
	public static final String ARG_ITEM_ID = "menu_bottom_fragment";
	
	SharedPreferences sharedpreferences;
	private FragmentActivity activity;
	
	private TableLayout menuBottom;
	private LinearLayout actionRace;
	private LinearLayout actionExplore;
	private LinearLayout actionStore;
	private LinearLayout actionProfile;
	public LinearLayout frameFlower;
	
	DisplayMetrics metrics;
	
	private ImageView imgExplore;
	private TextView txtExplore;
	private ImageView imgStore;
	private TextView txtStore;
	private ImageView imgProfile;
	private TextView txtProfile;
	private ImageView imgRace;
	private TextView txtRace;
	
	public TextView txtNumberFlower;
	
	private Boolean show = true;
	
	/**
	 * These overlay frames stay null with the no-argument constructor, in which case the flower
	 * button never gets a touch listener.
	 */
	private FrameLayout backgroundTranparent;
	private FrameLayout frameSelectFlower;
	
	public MenuBottomFragment() {
	}

	public MenuBottomFragment(FrameLayout backgroundTranparent, FrameLayout frameSelectFlower) {
		this.backgroundTranparent = backgroundTranparent; 
		this.frameSelectFlower = frameSelectFlower;
	}
	
	public MenuBottomFragment(FrameLayout backgroundTranparent, FrameLayout frameSelectFlower, boolean show) {
		this.backgroundTranparent = backgroundTranparent; 
		this.frameSelectFlower = frameSelectFlower;
		this.show = show;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		
		// The metrics come from the default display at creation, and setStyleItems uses them to
		// size the tab labels.
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_menu_bottom, container, false);
		// This calls the fragment's own helper, which binds the views, wires the tab listeners,
		// and applies the label sizes and current-tab state.
		findViewById(view);
		
		return view;
	}
	
	public void getNumberFlower(){
		// The request is given the count TextView, and any text written there fires the watcher,
		// which re-evaluates the flower button.
		GetNumberFlowerRequest getNumberFlowerRequest = new GetNumberFlowerRequest(activity, txtNumberFlower);
		getNumberFlowerRequest.execute();
	}
	
	private void findViewById(View view){
		
		menuBottom = (TableLayout) view.findViewById(R.id.menuBottom);
		
		actionRace = (LinearLayout) view.findViewById(R.id.actionRace);
		actionRace.setOnClickListener(this);
		
		actionExplore = (LinearLayout) view.findViewById(R.id.actionExplore);
		actionExplore.setOnClickListener(this);
		
		actionStore = (LinearLayout) view.findViewById(R.id.actionStore);
		actionStore.setOnClickListener(this);
		
		actionProfile = (LinearLayout) view.findViewById(R.id.actionProfile);
		actionProfile.setOnClickListener(this);
		
		frameFlower = (LinearLayout) view.findViewById(R.id.frameFlower);
		
		txtNumberFlower = (TextView) view.findViewById(R.id.txtNumberFlower);
		// The initial count is set before the watcher is attached, so this first setText does not
		// run checkNumberFlower. The button state is settled in onResume by updateNumberFlower.
		txtNumberFlower.setText(sharedpreferences.getString("num_flower", "0"));
		txtNumberFlower.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				checkNumberFlower();
			}
		});
	
		imgExplore = (ImageView) view.findViewById(R.id.imgExplore);
		txtExplore = (TextView) view.findViewById(R.id.txtExplore);
		
		imgStore = (ImageView) view.findViewById(R.id.imgStore);
		txtStore = (TextView) view.findViewById(R.id.txtStore);
		
		imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
		txtProfile = (TextView) view.findViewById(R.id.txtProfile);
		
		imgRace = (ImageView) view.findViewById(R.id.imgRace);
		txtRace = (TextView) view.findViewById(R.id.txtRace);
		
		setStyleItems();
		setCurrentAction();
	}
	
	public void onResume() {
		// The stored count is shown first so the bar has a value at once, and then a fresh count
		// is requested.
		updateNumberFlower();
		getNumberFlower();
		super.onResume();
	}
	
	private void setStyleItems(){
	
		BitmapDrawable bd = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.divider);
		// The screen width minus four divider bitmaps is split into five parts. For a 1080 px
		// screen with a 2 px divider this gives (1080 - 8) / 5 = 214, and each label below becomes
		// 214 / 5 = 42 px, with integer division truncating at both steps.
		int item_width = (metrics.widthPixels-(bd.getBitmap().getWidth()*4))/5;
		
		txtRace.setTextSize(TypedValue.COMPLEX_UNIT_PX, item_width/5);
		txtProfile.setTextSize(TypedValue.COMPLEX_UNIT_PX, item_width/5);
		txtExplore.setTextSize(TypedValue.COMPLEX_UNIT_PX, item_width/5);
		txtStore.setTextSize(TypedValue.COMPLEX_UNIT_PX, item_width/5);
	}
	
	@Override
	public void onClick(View v) {
		// Each tab starts its screen as a new activity. The current screen's tab was disabled by
		// setCurrentAction, so it does not deliver clicks here.
		switch (v.getId()) {
		case R.id.actionProfile:
			Intent myProfile = new Intent(activity, MyProfileActivity.class);
			startActivity(myProfile);
			break;
		case R.id.actionRace:
			Intent race = new Intent(activity, RaceActivity.class);
			startActivity(race);
			break;

		case R.id.actionExplore:
			Intent exploreIntent = new Intent(activity,
					ListFacesExploreActivity.class);
			startActivity(exploreIntent);
			break;
		case R.id.actionStore:
			Intent purhchase = new Intent(activity,
					BuyFlowerActivity.class);
			startActivity(purhchase);
			break;
		
		default:
			break;
		}
	}

	private void setCurrentAction() {
		// The host is matched by its class's simple name, so a subclass or renamed activity
		// matches none of the four branches and every tab stays enabled.
		if (activity.getClass().getSimpleName()
				.equals("ListFacesExploreActivity")) {
			imgExplore.setImageResource(R.drawable.ico_explore_pressed);
			txtExplore.setTextColor(getResources().getColor(R.color.red));
			actionExplore.setEnabled(false);
		} else if (activity.getClass().getSimpleName()
				.equals("BuyFlowerActivity")) {
			imgStore.setImageResource(R.drawable.ico_store_pressed);
			txtStore.setTextColor(getResources().getColor(R.color.red));
			actionStore.setEnabled(false);
		} else if (activity.getClass().getSimpleName()
				.equals("MyProfileActivity")) {
			imgProfile.setImageResource(R.drawable.ico_profile_pressed);
			txtProfile.setTextColor(getResources().getColor(R.color.red));
			actionProfile.setEnabled(false);
		}else if (activity.getClass().getSimpleName()
				.equals("RaceActivity")) {
			imgRace.setImageResource(R.drawable.ico_race_pressed);
			txtRace.setTextColor(getResources().getColor(R.color.red));
			actionRace.setEnabled(false);
		}
		
		// The flower button only becomes touch-driven when both overlay frames were supplied, and
		// its tag is reset to an empty string before the listener is attached.
		if (backgroundTranparent!=null&&frameSelectFlower!=null){
			frameFlower.setTag("");
			frameFlower.setOnTouchListener(new ButtonGiveFlowerClickListener(backgroundTranparent,frameFlower,frameSelectFlower,txtNumberFlower));
		}
	}
	
	private void checkNumberFlower(){
		// A count of zero or less deactivates the button. The text must parse as an int, or
		// NumberFormatException propagates out of the watcher.
		if(Integer.parseInt(txtNumberFlower.getText().toString())<=0){
			frameFlower.setBackgroundResource(R.drawable.button_flower_deactivated);
			frameFlower.setEnabled(false);
		}else{
			frameFlower.setBackgroundResource(R.drawable.button_flower_normal);
			frameFlower.setEnabled(true);
		}	
	}
	
	public void updateNumberFlower(){
		// This setText already fires the watcher and runs checkNumberFlower, and the check below
		// applies the same state again. A missing preference reads as "0", which leaves the button
		// deactivated.
		txtNumberFlower.setText(sharedpreferences.getString("num_flower", "0"));
		
		if(Integer.parseInt(txtNumberFlower.getText().toString())<=0){
			frameFlower.setBackgroundResource(R.drawable.button_flower_deactivated);
			frameFlower.setEnabled(false);
		}else{
			frameFlower.setBackgroundResource(R.drawable.button_flower_normal);
			frameFlower.setEnabled(true);
		}	
	}
	
	public void setFrameFlowerShow(boolean show){
	}
}
