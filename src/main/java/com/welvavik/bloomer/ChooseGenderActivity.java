/*
 * Asks a new user to pick a gender by tapping one of two images, then opens
 * InfomationRegisterActivity with the choice. Tapping the male image sets 1 and tapping the female
 * image sets 0; either tap also turns the bottom bar blue. The bottom bar acts only after one of
 * the two images has been tapped.
 */
package com.welvavik.bloomer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvavik.bloomer.activity.DefaultActivity;

public class ChooseGenderActivity extends DefaultActivity implements
		View.OnClickListener {

	private ImageView imgMale, imgFemale;
	private LinearLayout layoutBottom;

	/**
	 * -1 means no choice yet; the bottom bar's tap does nothing until an image sets 0 or 1.
	 */
	private int gender = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_gender);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		getSupportActionBar().hide();

		imgFemale = (ImageView) findViewById(R.id.imgFemale);
		imgMale = (ImageView) findViewById(R.id.imgMale);
		layoutBottom = (LinearLayout) findViewById(R.id.layoutBottom);

		imgFemale.setOnClickListener(this);
		imgMale.setOnClickListener(this);
		layoutBottom.setOnClickListener(this);
		// The grey colour only marks the bar as inactive. setOnClickListener already made it
		// clickable, so the gender check below is what blocks it.
		layoutBottom.setBackgroundColor(Color.parseColor("#C7CED4"));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@SuppressLint({ "ResourceAsColor", "NewApi" })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgMale:
			imgFemale.setImageResource(R.drawable.btn_genderfemale_inactive);
			imgMale.setImageResource(R.drawable.btn_gendermale_active);
			gender = 1;
			layoutBottom.setClickable(true);
			layoutBottom.setBackgroundColor(Color.parseColor("#2F87EB"));
			break;
		case R.id.imgFemale:
			imgFemale.setImageResource(R.drawable.btn_genderfemale_active);
			imgMale.setImageResource(R.drawable.btn_gendermale_inactive);
			gender = 0;
			layoutBottom.setClickable(true);
			layoutBottom.setBackgroundColor(Color.parseColor("#2F87EB"));
			break;

		case R.id.layoutBottom:
			if (gender != -1) {
				Intent updateInfo = new Intent(this,
						InfomationRegisterActivity.class);
				// The extra is written before the incoming extras are read, so the intent carries
				// the tapped choice, and the later assignment changes only the field.
				updateInfo.putExtra("gender", gender);
				Bundle b = getIntent().getExtras();
				if (b != null) {
					gender = b.getInt("gender", gender);
					// avatar_url is forwarded only when the starting intent supplied it.
					if (b.containsKey("avatar_url"))
						updateInfo.putExtra("avatar_url",
								b.getString("avatar_url"));
				}
				startActivity(updateInfo);
			}

			break;
		default:
			break;
		}
	}

}
