/*
 * Fetches notifications with a GET that carries the inherited access and device tokens plus a
 * notification id, under a loading dialog. On success it passes the "notifications" array to
 * ListNotificationActivity, but only when that activity is the context. Failure handling is left
 * to AsyncTaskBase.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.ListNotificationActivity;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRequest extends AsyncTaskBase{
	
	private String url = Config.PRE_SERVER + "social/notifications.fetch";
	
	private String notification_id;
	
	private LoadingDialog loading;
	
	public NotificationRequest(Context context, String notification_id) {
		this.context = context;
		this.notification_id = notification_id;
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute() {
		// Here the dialog is shown before the base onPreExecute runs, the reverse of the order
		// used in the give-flower requests.
		loading.showLoadingDialog();
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		
        JsonParser jParser = new JsonParser(context);
        // The three values are joined into the query string without URL encoding.
        JSONObject json = jParser.getJSONFromUrl(url + "?access_token=" + access_token +"&device_token=" +device_token+"&notification_id="+notification_id);
        return json;
	}
 
    @Override
    protected void onPostExecute(JSONObject json) {
    	loading.dismissLoadingDialog();
        super.onPostExecute(json);
    }

    @Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// The check compares the simple class name before casting, so any other context makes
		// success a no-op. A subclass of ListNotificationActivity also fails the check, because
		// its name differs.
		if (context.getClass().getSimpleName().equals("ListNotificationActivity")) {
			ListNotificationActivity listNotificationActivity = (ListNotificationActivity) context;
			listNotificationActivity.updateList(json.getJSONArray("notifications"));
		}
	}
}
