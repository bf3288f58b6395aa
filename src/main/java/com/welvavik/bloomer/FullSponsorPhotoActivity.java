/*
 * Shows the sponsor content for a post. onCreate reads the post id from the intent extras and
 * starts one SponsorPictureRequest, handing it the content_race_sponsor layout. The request is
 * started once in onCreate, not on each resume. If the request reports the post as deleted, a
 * dialog closes the screen with RESULT_OK.
 */
package com.welvavik.bloomer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.request.SponsorPictureRequest;

import org.json.JSONObject;

public class FullSponsorPhotoActivity extends DefaultAuthActivity {

	private LinearLayout contentRaceSponsor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_full_sponsor_photo);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		this.getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getSupportActionBar()
				.setCustomView(R.layout.action_bar_sponsor);
		View actionBarView = this.getSupportActionBar().getCustomView();
		this.findViewActionBar(actionBarView);
				
		
		// This layout must be found before getSponsor runs, because the request receives it.
		contentRaceSponsor = (LinearLayout) this.findViewById(R.id.content_race_sponsor);
		
		// The intent must carry extras; a missing "post_id" key passes null on to the request.
		Bundle bundle=this.getIntent().getExtras();
		String post_id=bundle.getString("post_id");
		this.getSponsor(post_id);
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}


	
	/**
	 * post_id is final so the anonymous request can call getSponsor again with the same id.
	 */
	public void getSponsor(final String post_id){
		SponsorPictureRequest sponsorPictureRequest = new SponsorPictureRequest(FullSponsorPhotoActivity.this, post_id,contentRaceSponsor) {
			@Override
			protected void doMainFunction() {
				// Starts a brand-new request for the same post before the base behaviour runs.
				getSponsor(post_id);
				super.doMainFunction();
			}
		
			@Override
			protected void onPostExecute(JSONObject json) {
				// Logs the whole response at error level under the tag "T", then the base class
				// handles it.
				Log.e("T",json.toString());
				super.onPostExecute(json);
			}
			
			@Override
			protected void doOnPostDeleted(String msg) {
				onPostDeleted(msg);
			}
		};
		sponsorPictureRequest.execute();
	}
	
	
	private void findViewActionBar(View actionBarView) {
		// back
		ImageButton btnBack = (ImageButton) actionBarView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FullSponsorPhotoActivity.this.finish();
				FullSponsorPhotoActivity.this.overridePendingTransition(

				R.anim.trans_right_in, R.anim.trans_right_out);

			}
		});
	}

	/******************* Post delete *************/
	protected void onPostDeleted(String msg) {
		// The dialog cannot be dismissed without pressing its one button, which ends the screen
		// with RESULT_OK and an empty result intent.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Error");
		// set dialog message
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent returnIntent = new Intent();
						setResult(RESULT_OK, returnIntent);
						finish();	
						overridePendingTransition(R.anim.trans_right_in,
								R.anim.trans_right_out);
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
}
