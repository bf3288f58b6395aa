/*
 * First step of password recovery: posts the caller's JSON body to the account lookup endpoint
 * behind a loading dialog. On success it saves the returned f_id as forget_id in default shared
 * preferences and opens ForgotPassStepTwoActivity with the account's uid and avatar in the extras.
 * On failure it shows the server's error message in the supplied TextView.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.ForgotPassStepTwoActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class FogetPassWhoRequest extends AsyncTask<String, String, JSONObject>{

    private String url = Config.PRE_SERVER + "account/account.forget.who";

    private Context context;
    private JSONObject jsonobj;
    private TextView txrError;
    private LoadingDialog dialog;

    public FogetPassWhoRequest(Context context, JSONObject jsonobj, TextView txrError) {
        this.context = context;
        this.jsonobj = jsonobj;
        this.txrError = txrError;
        dialog = new LoadingDialog(context);
    }

    @Override
    protected void onPreExecute() {
        dialog.showLoadingDialog();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JsonParser jParser = new JsonParser(context);
        JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        dialog.dismissLoadingDialog();
        try {
            if(json.getString("status").equals("success")) {

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                // f_id must be an int or a numeric string that getInt can parse;
                // FogetPassCompleteRequest later removes this same forget_id key. commit writes
                // synchronously, so the value is stored before the next screen starts.
                editor.putInt("forget_id", json.getInt("f_id"));
                editor.commit();

                txrError.setVisibility(View.GONE);
                Intent fogotPassStepTwo = new Intent(context, ForgotPassStepTwoActivity.class);
                // The next screen receives uid and avatar as bundle extras; a missing key throws
                // JSONException before startActivity, after forget_id has already been saved.
                Bundle b = new Bundle();
                b.putInt("uid", json.getInt("uid"));
                b.putString("avatar", json.getString("avatar"));
                fogotPassStepTwo.putExtras(b);
                context.startActivity(fogotPassStepTwo);

            } else {
                txrError.setText(json.getJSONObject("error").getString("msg"));
                txrError.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
