/*
 * Lets a signed-in user choose male or female and saves the choice to the server. The two
 * checkboxes are linked so that changing one sets the other to the opposite state, and onCreate
 * preselects the box that matches the gender int in the intent extras (0 female, 1 male). Done in
 * the custom action bar posts the stored access token and the chosen gender through
 * UpdateProfileRequest. On success it writes the same value to shared preferences before the base
 * success handling runs.
 */
package com.welvavik.bloomer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvavik.bloomer.activity.DefaultAuthActivity;
import com.welvavik.bloomer.request.UpdateProfileRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGenderActivity extends DefaultAuthActivity {
    private CheckBox checkBoxMale;
    private CheckBox checkBoxFemale;

    private ImageButton btnBack;
    private TextView txtDone;

    private String access_token;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_gender);
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        access_token = sharedpreferences.getString("access_token", "");
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.action_bar_update_gender);
        View actionBarView = getSupportActionBar().getCustomView();
        findViewActionBar(actionBarView);

        checkBoxFemale = (CheckBox)findViewById(R.id.checkBoxFemale);
        checkBoxMale = (CheckBox)findViewById(R.id.checkBoxMale);

        // Checking Female unchecks Male, and unchecking Female checks Male. The chain ends because
        // setChecked only notifies when the state actually changes, so the other listener's call
        // back into this box does nothing.
        checkBoxFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    checkBoxMale.setChecked(false);
                }
                else {
                    checkBoxMale.setChecked(true);
                }
            }
        });

        checkBoxMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    checkBoxFemale.setChecked(false);
                }
                else {
                    checkBoxFemale.setChecked(true);
                }
            }
        });

        Bundle extras =getIntent().getExtras();
        // Any gender value other than 0 or 1 leaves both boxes unchecked, and until one is tapped,
        // Done sends nothing.
        if (extras.getInt("gender") == 0)
            checkBoxFemale.setChecked(true);
        else
        if (extras.getInt("gender") == 1)
        checkBoxMale.setChecked(true);
    }

    private void findViewActionBar(View actionBarView) {
        btnBack = (ImageButton)actionBarView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        txtDone = (TextView)actionBarView.findViewById(R.id.txtDone);
        txtDone.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Because of the linked listeners at most one box is checked here; the guard only
                // matters when neither box was preselected.
                if (checkBoxMale.isChecked() || checkBoxFemale.isChecked()){
                    JSONObject json = new JSONObject();
                    JSONObject auth = new JSONObject();
                    JSONObject account = new JSONObject();
                    try {
                        auth.put("access_token",access_token);
                        // Male maps to 1 and anything else to 0, the same codes onCreate reads.
                        if (checkBoxMale.isChecked())
                            account.put("gender", 1);
                        else account.put("gender", 0);

                        json.put("auth", auth);
                        json.put("account", account);
                        // The anonymous subclass only adds the local save before delegating to the
                        // base success handling.
                        UpdateProfileRequest req = new UpdateProfileRequest(UpdateGenderActivity.this, json) {
                            @Override
                            protected void doSuccessFunction(JSONObject result) throws JSONException {
                                // Kept locally as ChangeGenderActivity keeps it.
                                sharedpreferences.edit().putInt("gender", account.getInt("gender")).commit();
                                super.doSuccessFunction(result);
                            }
                        };
                        req.execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
