/*
 * Shows a collapsible header for picking a race. The header shows the selected race's name and
 * color, and tapping it slides a scroll view open or closed over rows built from a JSON race list.
 * A ListRaceRequest started once the views are bound fetches that list. updateListRace turns it
 * into Race objects in arrayRace plus one row per race, in the same order. Selection is kept in
 * race_id as the race's irace (-1 for none), and each selection is forwarded to
 * RaceActivity.getRace with that irace.
 */
package com.welvavik.bloomer.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvavik.bloomer.Class.Race;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.RaceActivity;
import com.welvavik.bloomer.request.ListRaceRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchRaceFragment extends Fragment implements View.OnClickListener{

	public static final String ARG_ITEM_ID = "switch_race_fragment";
	private FragmentActivity activity;
	private RelativeLayout mainContent;
	private LinearLayout layoutSwitchRace;
	private ImageView layoutSwitchRaceStatus;
	private TextView titleRace;
	private ScrollView scrollView;
	private  LinearLayout layoutContentListRace;
	/**
	 * True while the race list is open; header taps toggle it and row taps reset it to false.
	 */
	private boolean race_expand = false;
	/**
	 * Holds an irace, not a list position; -1 until a race is chosen or passed in.
	 */
	private int race_id = -1;
	private RaceActivity raceActivity;
	
	LayoutInflater inflater;
	private ArrayList<Race> arrayRace;
	
	public SwitchRaceFragment() {
		
	}
	/**
	 * Stores the activity used for the search check in onClick and a race to preselect. The
	 * preselection is applied right after the views are bound and again when the list arrives.
	 */
	public SwitchRaceFragment(RaceActivity raceActivity, int irace){
		this.raceActivity = raceActivity;
		this.race_id = irace;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Taken here because onCreate runs before onCreateView, so activity is set when
		// findViewById needs it for the padding and the request; the inflater is kept for building
		// rows in updateListRace.
		activity = getActivity();
		 inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View view = inflater.inflate(R.layout.fragment_switch_race, container, false);
	    findViewById(view);
	    return view;
	}

	private void findViewById(View view){
		mainContent = (RelativeLayout) view.findViewById(R.id.mainContent);
		
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		
		layoutContentListRace = (LinearLayout) view.findViewById(R.id.layoutContentListRace);
		// Pads the list bottom by menu_bottom_height() pixels so the last row can scroll clear of
		// that strip.
		layoutContentListRace.setPadding(0, 0, 0, menu_bottom_height());
		

		layoutSwitchRace = (LinearLayout) view.findViewById(R.id.layoutSwitchRace);
		layoutSwitchRace.setOnClickListener(this);
		
		titleRace = (TextView) view.findViewById(R.id.titleRace);
		
		layoutSwitchRaceStatus = (ImageView) view.findViewById(R.id.layoutSwitchRaceStatus);
		
		getRace();
		
		// With a preselected race the activity is asked to load it at once, without waiting for
		// the list request.
		if(race_id != -1)
			((RaceActivity) activity).getRace(race_id);
	}
	
	/**
	 * Rebuilds from scratch on each call: arrayRace is replaced and old rows are removed, so index
	 * i in arrayRace and child i in layoutContentListRace describe the same race, which
	 * getRace(int) relies on. A missing key throws JSONException, and a color Color.parseColor
	 * cannot read throws IllegalArgumentException, leaving the list partly built.
	 */
	public void updateListRace(JSONArray races) throws JSONException{
		
		arrayRace = new ArrayList<Race>();
		
		if(layoutContentListRace.getChildCount() > 0)
			layoutContentListRace.removeAllViews();
		
		for(int i = 0; i < races.length(); i ++){
			final int position = i;
			final JSONObject race = races.getJSONObject(i);
			
			final int raceId = race.getInt("irace");
			boolean isComming = race.getBoolean("isComming");
			final String raceName = race.getString("race_name");
			final String raceColor = race.getString("color_race");
			
			LinearLayout layout = (LinearLayout) inflater.inflate( R.layout.item_race, null);
			
			TextView txtName = (TextView) layout.findViewById(R.id.nameRace);
			txtName.setText(raceName);
			
			// race comming return false
			if(!isComming){

				layout.setOnClickListener(new View.OnClickListener() {    
		            public void onClick(View v) {
		            	// A row tap closes the list and restores the header for the tapped race;
		            	// getRace(position) runs only when that race differs from the current one,
		            	// so re-tapping the selected race does not reload it.
		            	race_expand = false;
		            	collapse(scrollView);
		            	titleRace.setTextColor(Color.WHITE);
		            	titleRace.setText(raceName);
		            	layoutSwitchRace.setBackgroundColor(Color.parseColor(raceColor));
			       		layoutSwitchRaceStatus.setImageResource(R.drawable.little_arrow);
		            	if(race_id != raceId)
		            		getRace(position);
		    		}
		        });
			}else{
				layout.setClickable(false);
			}
			
			// race = raceClass = khởi tạo 1 đối tượng của lớp race vầ bỏ vào 1 mảng
			Race r = new Race();
			r.setName(raceName);
			r.setId(raceId);
			r.setColor(Color.parseColor(raceColor));
			arrayRace.add(r);
			
			// Runs while rows are still being added, so getRace(position) resets status markers
			// only on rows added so far, and it forwards the irace to the activity even if
			// findViewById already did.
			if(race_id == raceId){
				titleRace.setText(raceName);
				layout.findViewById(R.id.statusRace).setVisibility(View.VISIBLE);
				layoutSwitchRace.setBackgroundColor(r.getColor());

				getRace(position);
			}
			
			layout.setBackgroundColor(r.getColor());
			layoutContentListRace.addView(layout);
		}
		
		
		// Nếu Lite có chứa phần từ, và race_id == -1 load phần từ đầu tiên.
		if(arrayRace.size() > 0 && race_id == -1)
			getRace(0);
	}
	
	/**
	 * Takes a list position, not an irace. It stores that row's irace in race_id, paints the
	 * header, shows the marker on the chosen row only, then asks RaceActivity to load the race; a
	 * position past arrayRace's end throws IndexOutOfBoundsException.
	 */
	private void getRace(int id){
		// get position not irace
		race_id = arrayRace.get(id).getId();
			

		titleRace.setText(arrayRace.get(id).getName());
		layoutSwitchRace.setBackgroundColor(arrayRace.get(id).getColor());

		for(int i = 0; i < layoutContentListRace.getChildCount(); i ++){
			if(i != id){
				View v = layoutContentListRace.getChildAt(i);
				ImageView imgView = (ImageView) v.findViewById(R.id.statusRace);
				imgView.setVisibility(View.INVISIBLE);
			}else{
				View v = layoutContentListRace.getChildAt(i);
				ImageView imgView = (ImageView) v.findViewById(R.id.statusRace);
				imgView.setVisibility(View.VISIBLE);
			}
		}

		((RaceActivity) activity).getRace(arrayRace.get(id).getId());
		
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.layoutSwitchRace:
				
				// Header taps do nothing while the activity reports a user search.
				if(!raceActivity.isSearchUser()){
					if(!race_expand){
						race_expand = true;
						
						titleRace.setText("List of races");
						titleRace.setTextColor(Color.GRAY);
						layoutSwitchRace.setBackgroundColor(Color.WHITE);
						
						layoutSwitchRaceStatus.setImageResource(R.drawable.arrow_up_black);
						
						expand(scrollView, layoutContentListRace);
			     
					}else{
						race_expand = false;
						
						layoutSwitchRaceStatus.setImageResource(R.drawable.little_arrow);
						// Closing restores the header from the Race whose irace matches race_id;
						// with no selection the open-state label and colors stay.
						if(race_id != -1){
							titleRace.setTextColor(Color.WHITE);
							for(int i = 0; i < arrayRace.size(); i ++){
								if(race_id == arrayRace.get(i).getId()){
									titleRace.setText(arrayRace.get(i).getName());
									layoutSwitchRace.setBackgroundColor(arrayRace.get(i).getColor());
									break;
								}
							}
						
						}
						collapse(scrollView);
					}
					
					layoutContentListRace.setVisibility(View.VISIBLE);
				}
				break;
				
			default: break;
		}
		
		
	}
	
	
	/**
	 * Measures with UNSPECIFIED specs so the list reports its full natural height, then animates
	 * the scroll view from 0 to that height over 500 ms. The list is measured on its own only if
	 * measuring the scroll view left it at 0.
	 */
	private void expand(final ScrollView scrollView, final LinearLayout layoutContentListRace) {

		int measureParentWidth = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int measureParentHeight = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);

		scrollView.measure(measureParentWidth, measureParentHeight);
		if (layoutContentListRace.getMeasuredHeight() == 0) {
			int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			layoutContentListRace.measure(widthSpec, heightSpec);
		}
		ValueAnimator mAnimator = slideAnimator(0,
				layoutContentListRace.getMeasuredHeight(), scrollView);
		mAnimator.setDuration(500);
		mAnimator.start();
	}

	/**
	 * Animates from the current measured height down to 0.
	 */
	private void collapse(final ScrollView scrollView) {
		// Starts from the last layout pass's height; when the list is already closed this animates
		// 0 to 0 and nothing visibly changes.
		int finalHeight = scrollView.getMeasuredHeight();
		ValueAnimator mAnimator = slideAnimator(finalHeight, 0,
				scrollView);
		mAnimator.setDuration(500);
		mAnimator.start();
	}


	/**
	 * Returns an unstarted animator that writes each animated int into the scroll view's layout
	 * height and reassigns the params so the new height is laid out; callers set the duration and
	 * start it.
	 */
	private ValueAnimator slideAnimator(int start, int end,
			final ScrollView scrollView) {

		ValueAnimator animator = ValueAnimator.ofInt(start, end);

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = scrollView
						.getLayoutParams();
				layoutParams.height = value;
				scrollView.setLayoutParams(layoutParams);

			}
		});
		return animator;
	}
	
	public void getRace(){
		// request the list of races from the server
		ListRaceRequest listRaceRequest = new ListRaceRequest(this, activity);
		listRaceRequest.execute();
	}

	public void show(){
		if(mainContent.getVisibility() != View.VISIBLE)
			mainContent.setVisibility(View.VISIBLE);
	}
	
	
	public void hide(){
		if(mainContent.getVisibility() != View.GONE)
			mainContent.setVisibility(View.GONE);
	}
	
	/**
	 * Intrinsic pixel height of the flower button bitmap plus 10, e.g. a 90 px bitmap gives 100.
	 * The drawable must be a BitmapDrawable or the cast throws ClassCastException.
	 */
	public int menu_bottom_height(){
		BitmapDrawable bd_flower = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.button_flower_normal);
		return bd_flower.getBitmap().getHeight() + 10;

	}
	
	/**
	 * Sets race_id before reloading so the next updateListRace selects the row with this irace
	 * rather than the first one.
	 */
	public void refreshRace(int race_id){
		this.race_id = race_id;
		ListRaceRequest listRaceRequest = new ListRaceRequest(this,activity);
		listRaceRequest.execute();
	}
}
