/*
 * Sends the picture file as a multipart POST to the photo server on a worker thread, with the
 * access and device tokens held by AsyncTaskBase, and parses the reply as JSON. The loading dialog
 * spans the whole upload. The result is then handed to AsyncTaskBase's onPostExecute, and
 * doSuccessFunction loads the reply's avatar URL into the view through the shared ImageLoader.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.CircleImageView;
import com.welvavik.bloomer.Class.LoadingDialog;
import com.welvavik.bloomer.utils.Config;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a square JPEG as the user's avatar (the upload call with type "1") and shows the
 * returned avatar URL in the given view.
 */
public class UpdateAvatarRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER_PHOTO + "picture/photo.attached";
	private File file;
	private CircleImageView avatar;
	private LoadingDialog dialog;

	public UpdateAvatarRequest(Context pcontext, File pfile, CircleImageView pavatar) {
		context = pcontext;
		file = pfile;
		avatar = pavatar;
		dialog = new LoadingDialog(context);
	}

	@Override
	protected void onPreExecute() {
		dialog.showLoadingDialog();
		super.onPreExecute();
	}

	/**
	 * A failed upload or an unreadable reply becomes an error reply, so its message is shown.
	 */
	@Override
	protected JSONObject doInBackground(String... args) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			MultipartEntity mpEntity = new MultipartEntity();
			mpEntity.addPart("upl", new FileBody(file, "image/jpeg"));
			mpEntity.addPart("access_token", new StringBody(access_token));
			mpEntity.addPart("device_token", new StringBody(device_token));
			mpEntity.addPart("__ty", new StringBody("1"));
			httppost.setEntity(mpEntity);
			HttpResponse response = httpClient.execute(httppost);
			// The body is read whatever the HTTP status; an empty or non-JSON body throws inside
			// the try and ends in the error reply below.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Built from a literal in the same shape as JsonParser.error, with code 402 and
				// status "fail".
				return new JSONObject("{\"error\":{\"code\":402,\"msg\":\"Upload failed\"},\"status\":\"fail\"}");
			} catch (JSONException e1) {
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// Dismissed before the result is handed on, so the dialog closes on success and on failure
		// alike.
		dialog.dismissLoadingDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void doSuccessFunction(JSONObject json) throws JSONException {
		// Throws JSONException when the reply has no avatar field.
		ImageLoader.getInstance().displayImage(json.getString("avatar"), avatar);
	}
}
