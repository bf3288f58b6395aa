/*
 * Fetches a user's achievements and renders them as rows in two containers supplied by the profile
 * screen. The GET sends the tokens, user_id and hrank; an empty hrank marks the first page, which
 * clears both containers and fills the active-rank list. Every page inserts closed-rank rows just
 * before the closed container's last child. After a success the hosting OtherProfileActivity or
 * MyProfileActivity gets setArchieve(true) and the last closed row's hRank, and each active row
 * opens RaceActivity for its race.
 */
package com.welvavik.bloomer.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.MyProfileActivity;
import com.welvavik.bloomer.OtherProfileActivity;
import com.welvavik.bloomer.R;
import com.welvavik.bloomer.RaceActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchieveProfileRequest extends AsyncTaskBase{

	private String url;
	private String uid;
	/**
	 * Passed to RaceActivity as the gender extra when an active row's race is opened.
	 */
	private int gender;
	/**
	 * Sent as hrank; an empty value makes doSuccessFunction reset the rows and add active ranks.
	 */
	private String hRankArchieveClosed;
	/**
	 * The closed container must keep one fixed child at its end, which new rows are inserted
	 * before.
	 */
	private LinearLayout contentRaceArchieveActive,contentRaceArchieveClosed;
	LoadingDialog loading;

	LayoutInflater inflater;
	/**
	 * Hidden once a page returns no closed ranks; nothing here shows it again.
	 */
	private TextView loadMoreAchievement;

	public ArchieveProfileRequest(Context _context, 
			LinearLayout contentRaceArchieveActive,
			LinearLayout contentRaceArchieveClosed,String uid,int gender,
			String hRankArchieveClosed,TextView loadMoreAchievement){
		context = _context;
		url = Config.PRE_SERVER+"api/achievements";
		this.contentRaceArchieveActive = contentRaceArchieveActive;
		this.contentRaceArchieveClosed = contentRaceArchieveClosed;
		this.uid = uid;
		this.gender = gender;
		this.hRankArchieveClosed = hRankArchieveClosed;
		this.loadMoreAchievement = loadMoreAchievement;
		inflater = LayoutInflater.from(context);
		loading = new LoadingDialog(_context);
	}

	@Override
	protected void onPreExecute() {
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser (context);
		JSONObject json = jParser.getJSONFromUrl(url+"?access_token="+
				access_token+"&device_token="+device_token+"&user_id="+uid+
				"&hrank="+hRankArchieveClosed);
		Log.e("T",hRankArchieveClosed);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json) {
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}

	@SuppressLint("InflateParams") 
	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// The host is recognized by simple class name; for any other context the rows are still
		// built but no activity is notified.
		if(context.getClass().getSimpleName().equals("OtherProfileActivity")){
			OtherProfileActivity otherProfileActivity = (OtherProfileActivity) context;
			otherProfileActivity.setArchieve(true);
		}else
			if(context.getClass().getSimpleName().equals("MyProfileActivity")){
				MyProfileActivity myProfileActivity = (MyProfileActivity) context;
				myProfileActivity.setArchieve(true);
			}
		// Read before the first-page branch, so a reply missing history_rank throws JSONException
		// before any rows are cleared.
		final JSONArray ranksClosed = json.getJSONArray("history_rank");

		// Active ranks are added only on the first page, so paging does not duplicate them. A first
		// page (again on a reload) replaces the rows shown, keeping the closed list's last child.
		if(hRankArchieveClosed.length() == 0){
			contentRaceArchieveActive.removeAllViews();
			// Removes all but the last child: with 4 children it removes indices 0 to 2 and keeps
			// the fourth.
			contentRaceArchieveClosed.removeViews(0, contentRaceArchieveClosed.getChildCount() - 1);
			
			JSONArray ranksActive = json.getJSONArray("active_ranks");

			final int lengthActive = ranksActive.length();
			
			for(int i = 0; i < lengthActive; i ++){
				JSONObject rank = ranksActive.getJSONObject(i);

				String nameRank = rank.getString("race");
				int numberRank = rank.getInt("rank");
				int flower = rank.getInt("num_flower");
				final int irace = rank.getInt("irace");
				
				@SuppressWarnings("static-access")
				View v = inflater.inflate(R.layout.item_list_archieve_active,null,false);
				setContentRankActive(v ,nameRank,numberRank,flower,irace);
				contentRaceArchieveActive.addView(v);
			}
		}
		
		final int length = ranksClosed.length();
		// The first-page reset above still runs on an empty page, so a first page with no closed
		// ranks leaves only the fixed last child.
		if(length == 0)
			loadMoreAchievement.setVisibility(View.GONE);
		
		for(int i = 0; i < length; i ++){
			JSONObject rank = ranksClosed.getJSONObject(i);
			
			String nameRank = rank.getString("race");
			int numberRank = rank.getInt("rank");
			String date_closed = rank.getString("date_closed");

			@SuppressWarnings("static-access")
			View v = inflater.inflate(R.layout.item_list_archieve_closed,null,false);
			setContentRankClosed(v ,nameRank,numberRank,date_closed);
			// Inserting at getChildCount() - 1 keeps the fixed child last: with [A, B, footer] the
			// new row lands at index 2, giving [A, B, new, footer].
			contentRaceArchieveClosed.addView(v,contentRaceArchieveClosed.getChildCount() - 1);
			
			// Only the last row's hRank reaches the host activity, once per page; an empty page
			// sends nothing.
			if(i == length -1){
				if(context.getClass().getSimpleName().equals("OtherProfileActivity")){
					OtherProfileActivity otherProfileActivity = (OtherProfileActivity) context;
					otherProfileActivity.hRankArchieveClosed(rank.getString("hRank"));
				}else
					if(context.getClass().getSimpleName().equals("MyProfileActivity")){
						MyProfileActivity myProfileActivity = (MyProfileActivity) context;
						myProfileActivity.hRankArchieveClosed(rank.getString("hRank"));
					}
					
			}
		}
	}

	/**
	 * Picks a badge by rank: 1, 2 and 3 each have their own image, any other rank up to 200 (0 and
	 * negatives included) shares four_to_two_hundered_bagde, and higher ranks get
	 * more_two_hundered_bagde; e.g. 57 gets the shared badge, 201 the last one. The arrow starts
	 * RaceActivity with this row's irace, my_position false and the profile's gender.
	 */
	private void setContentRankActive(View v,String nameRank,int numberRank,
			int flower,final int irace){

		CircleImageView avatar = (CircleImageView) v.findViewById(R.id.imgAvatar);

		if(numberRank == 1)
			avatar.setImageResource(R.drawable.firstplace);
		else if(numberRank == 2)
			avatar.setImageResource(R.drawable.secondplace_bagde);
		else if(numberRank == 3)
			avatar.setImageResource(R.drawable.thirdplace_bagde);
		else if(numberRank <= 200)
			avatar.setImageResource(R.drawable.four_to_two_hundered_bagde);
		else
			avatar.setImageResource(R.drawable.more_two_hundered_bagde);

		TextView txtName = (TextView) v.findViewById(R.id.txtName);
		txtName.setText(nameRank);

		TextView txtRank = (TextView) v.findViewById(R.id.txtRank);
		txtRank.setText("# "+String.valueOf(numberRank));

		TextView txtFlower = (TextView) v.findViewById(R.id.txtFlower);
		txtFlower.setText(String.valueOf(flower));
		
		ImageView imgGotoRace = (ImageView) v.findViewById(R.id.imgGotoRace);
		imgGotoRace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent raceIntent = new Intent(context,RaceActivity.class);
		    
				Bundle b = new Bundle();
				b.putInt("irace", irace); //Your id
				b.putBoolean("my_position", false);
				b.putInt("gender", gender);
				raceIntent.putExtras(b); //Put your id to your next Intent
				context.startActivity(raceIntent);
			}
		});

	}
	
	/**
	 * Same badge thresholds as setContentRankActive, but txtFlower shows the closing date text
	 * instead of a flower count, and the row gets no click action.
	 */
	private void setContentRankClosed(View v,String nameRank,int numberRank,
			String date_closed){

		CircleImageView avatar = (CircleImageView) v.findViewById(R.id.imgAvatar);

		if(numberRank == 1)
			avatar.setImageResource(R.drawable.firstplace);
		else if(numberRank == 2)
			avatar.setImageResource(R.drawable.secondplace_bagde);
		else if(numberRank == 3)
			avatar.setImageResource(R.drawable.thirdplace_bagde);
		else if(numberRank <= 200)
			avatar.setImageResource(R.drawable.four_to_two_hundered_bagde);
		else
			avatar.setImageResource(R.drawable.more_two_hundered_bagde);

		TextView txtName = (TextView) v.findViewById(R.id.txtName);
		txtName.setText(nameRank);

		TextView txtRank = (TextView) v.findViewById(R.id.txtRank);
		txtRank.setText("# "+String.valueOf(numberRank));

		TextView txtFlower = (TextView) v.findViewById(R.id.txtFlower);
		txtFlower.setText("Race closed in "+date_closed);
		

	}

}
