/*
 * Middle step of password recovery: posts the caller's JSON body to the verify-code endpoint
 * behind a loading dialog, and on success hides the error view and opens
 * FogotPassStepThreeActivity. On failure the server's error message is written into the TextView
 * and made visible.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.FogotPassStepThreeActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class FogetPassVerifyCodeRequest extends AsyncTask<String, String, JSONObject>{

    private String url = Config.PRE_SERVER + "account/account.forget.verify_code";

    private Context context;
    private JSONObject jsonobj;
    private TextView txrError;
    private LoadingDialog dialog;

    public FogetPassVerifyCodeRequest(Context context, JSONObject jsonobj, TextView txrError) {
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
        // Dismissed first so the dialog closes before either branch runs; if the JSON lacks status
        // or the error object, the JSONException is only printed and the screen is left unchanged.
        dialog.dismissLoadingDialog();
        try {
            if(json.getString("status").equals("success")) {

                // Hidden here so an error from an earlier attempt is not left showing.
                txrError.setVisibility(View.GONE);
                Intent fogotPassStepThree = new Intent(context, FogotPassStepThreeActivity.class);
                context.startActivity(fogotPassStepThree);

            } else {
                txrError.setText(json.getJSONObject("error").getString("msg"));
                txrError.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
