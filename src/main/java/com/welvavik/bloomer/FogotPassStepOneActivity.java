/*
 * Starts password recovery: on Done, the entered text with a "+84-" prefix is sent as "field" in a
 * FogetPassWhoRequest. The request is handed the error label txrError. Done is the only click
 * target this screen registers, and leaving uses the reverse slide animation.
 */
package com.welvavik.bloomer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavik.bloomer.request.FogetPassWhoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FogotPassStepOneActivity extends Activity implements View.OnClickListener {
	private TextView txtDone;
	private EditText field;
	private TextView txrError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foget_pass_step_one);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		
		txtDone = (TextView) findViewById(R.id.txtDone);
		txtDone.setOnClickListener(this);

		txrError = (TextView) findViewById(R.id.txrError);
		
		field = (EditText) findViewById(R.id.field);
	}
	
	@Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtDone:
			try {
				JSONObject jsonobj = new JSONObject();
				// The input is not trimmed or checked. Entering 912345678 sends "+84-912345678",
				// and an empty field sends just "+84-".
				jsonobj.put("field", "+84-"+field.getText().toString());
				FogetPassWhoRequest fogetPassWhoRequest = new FogetPassWhoRequest(
						this, jsonobj, txrError);
				fogetPassWhoRequest.execute();
			} catch (JSONException e) {
				// If building the body fails, the stack trace is printed and nothing is sent.
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}
}
