/*
 * Posts a JSON body built by the caller to the payment buy endpoint on a background thread. A
 * loading dialog is shown from onPreExecute until onPostExecute dismisses it and passes the result
 * to the base class.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONObject;

public class paymentBuyRequest extends AsyncTaskBase {

    private JSONObject jsonobj;
    private String url = Config.PRE_SERVER  + "payment/buy.flower";
    private LoadingDialog dialog;

    public paymentBuyRequest(Context context, JSONObject pjsonObj) {
        super();
        this.context = context;
        this.jsonobj = pjsonObj;
        dialog = new LoadingDialog(context);
    }

    @Override
    protected void onPreExecute() {
        dialog.showLoadingDialog();
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        JsonParser jParser = new JsonParser(this.context);
        // JsonParser does the sending, parsing and error shaping; its result is returned as is.
        JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
        return json;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        dialog.dismissLoadingDialog();
        super.onPostExecute(result);
    }
}
