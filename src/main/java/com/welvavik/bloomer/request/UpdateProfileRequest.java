/*
 * Posts a caller-built JSON body to the general profile update endpoint while a loading dialog is
 * shown, and shows a confirmation toast on success. onPostExecute dismisses the dialog before
 * passing the response to AsyncTaskBase, and doSuccessFunction calls the base version after the
 * toast.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.widget.Toast;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileRequest extends AsyncTaskBase
{	
	private String url =  Config.PRE_SERVER + "account/profile.update";
	private JSONObject jsonobj;
	private LoadingDialog loading;
	
	public UpdateProfileRequest(Context context,JSONObject jsonobj)
	{
		this.context = context;
		this.jsonobj = jsonobj;		
		loading = new LoadingDialog(context);
	}
	
	@Override
	protected void onPreExecute()
	{
		loading.showLoadingDialog();
		super.onPreExecute();
	}
	
	@Override
	protected JSONObject doInBackground(String... params)
	{
		JsonParser jParser = new JsonParser(context);
		
		// jsonobj is sent as it stands at this moment; it was not copied in the constructor.
		JSONObject json = jParser.getPostJSONFromUrl(url, jsonobj);
		return json;
	}
	
	@Override
	protected void onPostExecute(JSONObject json)
	{
		loading.dismissLoadingDialog();
		super.onPostExecute(json);
	}
	
	protected void doSuccessFunction(JSONObject json) throws JSONException
	{
		// The toast is shown before the base success handling runs.
		Toast.makeText(context, "Update successfully!", Toast.LENGTH_SHORT).show();
		super.doSuccessFunction(json);
	}
}
