/*
 * Holds a single button that opens ListFacesExploreActivity and forwards the "num_flower" string
 * extra this screen was launched with.
 */
package com.welvavik.bloomer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.welvavik.bloomer.activity.DefaultAuthActivity;

public class ExploreActivity extends DefaultAuthActivity implements View.OnClickListener {
	private Button btnRandomFace;
	private ImageButton btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore);
		
		btnRandomFace = (Button) findViewById(R.id.btnRandomFace);
		btnRandomFace.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnRandomFace :
				Intent exploreIntent = new Intent(this, ListFacesExploreActivity.class);
				// This screen needs extras at launch, since getExtras() is dereferenced; the value
				// is passed on unchanged and is null if the key is absent.
				exploreIntent.putExtra("num_flower", getIntent().getExtras().getString("num_flower"));
				startActivity(exploreIntent);
				break;
			default:
				break;
		}
	}
	
	
	
}
