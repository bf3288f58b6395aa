/*
 * Shows which gender is stored under "gender" in the default shared preferences and lets the user
 * switch to the other one after a confirmation dialog. The stored value is read once in onCreate.
 * Choosing Yes runs changeGender, which sends the opposite value through ChangeGenderRequest. Only
 * a successful response writes the new value back and closes the screen.
 */
package com.welvavik.bloomer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.request.ChangeGenderRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeGenderActivity extends DefaultAuthActivity implements
		View.OnClickListener {

	private ImageView imgMale, imgFemale;
	private LinearLayout layoutChangeGender;

	/**
	 * Read from preferences in onCreate and not updated afterwards, so every later call to
	 * changeGender flips from this same starting value.
	 */
	private int my_gender;
	/**
	 * The value sent to the server, which is also the value persisted once the request succeeds.
	 */
	private int change_gender;

	SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_gender);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.action_bar_change_gender);
		getSupportActionBar().getCustomView();

		sharedpreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		imgMale = (ImageView) findViewById(R.id.imgMale);
		imgFemale = (ImageView) findViewById(R.id.imgFemale);

		layoutChangeGender = (LinearLayout) findViewById(R.id.layoutChangeGender);

		// With no stored key this defaults to 0, so a fresh install shows the male image as
		// active.
		my_gender = sharedpreferences.getInt("gender", 0);

		if (my_gender == 0) {
			imgMale.setImageResource(R.drawable.btn_gendermale_active);
		} else {
			imgFemale.setImageResource(R.drawable.btn_genderfemale_active);
		}

		// Only the layout gets this listener, so onClick never sees the two images.
		layoutChangeGender.setOnClickListener(this);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutChangeGender:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder
					.setTitle("Are you sure that you want to change gender ?");
			alertDialogBuilder
					.setMessage("Your profile will be reset")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							changeGender();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			break;
		default:
			break;
		}
	}

	private void changeGender() {
		// Any stored value other than 0 maps to 0. For example, 1 gives 0 and 0 gives 1.
		change_gender = 0;
		if (my_gender == 0)
			change_gender = 1;

		try {

			ChangeGenderRequest changeGenderRequest = new ChangeGenderRequest(
					this, change_gender) {
				@Override
				protected void doMainFunction() {
					changeGender();
					super.doMainFunction();
				}

				@Override
				protected void doSuccessFunction(JSONObject jsObject)
						throws JSONException {
					// commit() writes synchronously, so the new value is stored before finish()
					// closes the screen.
					sharedpreferences.edit()
							.putInt("gender", change_gender).commit();
					finish();
					super.doSuccessFunction(jsObject);
				}

			};
			changeGenderRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
