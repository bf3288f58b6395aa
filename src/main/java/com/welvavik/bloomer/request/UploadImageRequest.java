/*
 * Uploads one file as a multipart POST and then, through the base success hook, creates a post
 * that points at the photo_id the server returned. The loading dialog is shown in onPreExecute and
 * dismissed in onPostExecute, around the background upload. doInBackground returns one of three
 * things: the parsed server reply, an error object built on the device, or null when the reply is
 * not valid JSON. executePost starts a PostCreateRequest, and when that request succeeds it calls
 * doCompleteUploadImage. Callers override doCompleteUploadImage to learn that the whole
 * upload-then-post sequence has finished.
 */
package com.welvavik.bloomer.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageRequest extends AsyncTaskBase{
	InputStream is = null;
	JSONObject jObj = null;
	String json = "";
	private String url = Config.PRE_SERVER_PHOTO + "picture/photo.attached";
	private File file;
	private LoadingDialog dialog;
	private String content;
	SharedPreferences sharedpreferences;
	final String TAG = "JsonParser.java";
	public UploadImageRequest(Context pcontext, File pfile, String pContent) {
		context = pcontext;
		file = pfile;
		dialog = new LoadingDialog(context);
		content = pContent;
		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
	
	@Override
	protected void onPreExecute() {
		 dialog.showLoadingDialog();
		 super.onPreExecute();
	}
	
    @Override
    protected JSONObject doInBackground(String... path) {
        // The offline check runs only when a context is set; without one, the upload is attempted
        // anyway.
        if(context!=null){
            Boolean flag = isNetworkAvailable();
            if(!flag){
                try {
                    // When no active network is reported, this returns a fixed failure object
                    // (status "fail", error code 402) without touching the network.
                    return new JSONObject("{\"error\":{\"code\":402,\"msg\":\"Internet connection failed\"},\"status\":\"fail\"}");
					
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
		    // All three timeouts are 300000 ms, which is five minutes: one for connecting, one for
		    // waiting between data packets and one for getting a pooled connection.
		    HttpConnectionParams.setConnectionTimeout(params, 300000);
		    HttpConnectionParams.setSoTimeout(params, 300000);
		    ConnManagerParams.setTimeout(params, 300000);
		    httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
			HttpPost httppost = new HttpPost(url);
			// For File parameters
	        MultipartEntity mpEntity = new MultipartEntity();
	        // The file goes in part "upl", declared as image/jpeg whatever its real format.
	        // access_token and device_token are inherited fields, and this class assigns them only
	        // in executePost. So the upload sends whatever values the base holds at that moment.
	        ContentBody cbFile = new FileBody(file, "image/jpeg");
	        mpEntity.addPart("upl", cbFile);
	        mpEntity.addPart("access_token", new StringBody(access_token));
	        mpEntity.addPart("device_token", new StringBody(device_token));
	        mpEntity.addPart("__ty", new StringBody("0"));
	        httppost.setEntity(mpEntity);
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			is = resEntity.getContent();
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			return JsonParser.error("Cannot reach the server: " + e1.getMessage());
		} catch (IOException e1) {
			e1.printStackTrace();
			return JsonParser.error("Cannot reach the server: " + e1.getMessage());
		}
        // Reads the whole body line by line and appends a newline after each line. For example, a
        // one-line body {"a":1} becomes {"a":1} followed by a newline, which JSONObject still
        // parses. Closing the reader also closes the response stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
             is, "UTF-8"), 8)) {
        	 StringBuilder sb = new StringBuilder();
             String line = null;
             while ((line = reader.readLine()) != null) {
                 sb.append(line + "\n");
             }
             json = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error converting result " + e.toString());
			return JsonParser.error("Cannot reach the server: " + e.getMessage());
		}
        try {
           jObj = new JSONObject(json);
	    } catch (JSONException e) {
	        // A malformed reply is only logged; jObj keeps its initial null, so null is returned.
	        Log.e(TAG, "Error parsing data "+ e.toString());
	    }

		return jObj;
    }
    
	@Override
	protected void onPostExecute(JSONObject result) {
		dialog.dismissLoadingDialog();
		super.onPostExecute(result);
	}
    
	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// Passes the upload reply unchanged to executePost, which creates the post.
		executePost(json);
	}
	
	/**
	 * Builds the post payload from four sources: tokens re-read from preferences (empty string
	 * when missing), the caption given to the constructor, photo_id from the upload reply, and the
	 * current time in whole seconds. For example, 1500000000999 ms becomes 1500000000. A reply
	 * without photo_id throws JSONException, which is only printed, so no post request is made.
	 */
	private void executePost(JSONObject json){
		JSONObject jsonobj = new JSONObject();
		access_token = sharedpreferences.getString("access_token","");
		device_token = sharedpreferences.getString("device_token","");
		try {
			jsonobj.put("access_token", access_token);
			jsonobj.put("device_token", device_token);
			jsonobj.put("content_post", content);
			jsonobj.put("photo_id", json.getString("photo_id"));
			jsonobj.put("timestamp", System.currentTimeMillis() / 1000);
			PostCreateRequest postCreateRequest = new PostCreateRequest(context, jsonobj){
				// Before the base behaviour runs, this override calls executePost again with the
				// same upload reply, which builds and executes another PostCreateRequest.
				protected void doMainFunction(){
					executePost(json);
					super.doMainFunction();
				};
				protected void doSuccessFunction(JSONObject json)
						throws JSONException {
					doCompleteUploadImage();
					super.doSuccessFunction(json);
				}
			};
			postCreateRequest.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty here; subclasses override it to react once the post request reports success.
	 */
	protected void doCompleteUploadImage(){
		
	};
	
    /**
     * Returns true whenever any active network is reported; whether it is actually connected is
     * not checked.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null)
            return false;
        return true;
    }
	
}
