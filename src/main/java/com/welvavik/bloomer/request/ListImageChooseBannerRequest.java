/*
 * Loads a user's gallery pictures, newest first, for choosing a banner image. The tokens come from
 * AsyncTaskBase, and no success hook is overridden here, so the response is handled by the base
 * class.
 */
package com.welvavik.bloomer.request;

import android.content.Context;

import com.welvavik.bloomer.Class.Face;
import com.welvavik.bloomer.adapter.ThumbFacesChooseBannerAdapter;
import com.welvavik.bloomer.utils.Config;
import com.welvavik.bloomer.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONObject;

public class ListImageChooseBannerRequest extends AsyncTaskBase {
	private String url = Config.PRE_SERVER + "picture/galaries.load";
	private String user_id;
	private int min;
	private int num;
	private String photo_id;
	private ArrayList<Face> arrayFace;
	private ThumbFacesChooseBannerAdapter thumbFaceAdapter;
	
	
	public ListImageChooseBannerRequest(Context context, int user_id, int min, int num, String photo_id, ArrayList<Face> arrayFace, ThumbFacesChooseBannerAdapter thumbFaceAdapter) {
		this.context = context;
		// Stored as a string only so it can be concatenated into the query.
		this.user_id = String.valueOf(user_id);
		this.photo_id = photo_id;
		this.min = min;
		this.num = num;	
		this.arrayFace = arrayFace;
		this.thumbFaceAdapter = thumbFaceAdapter;
	}  
	
		
	@Override
	protected JSONObject doInBackground(String... params) {
		JsonParser jParser = new JsonParser(context);
			// access_token and device_token are inherited fields. photo_id is appended as is, so a
			// null id is sent as the text "null", and num is sent unchanged as max.
			JSONObject json = jParser.getJSONFromUrl(url + "?access_token="  + access_token + "&device_token=" + device_token + "&user_id=" + user_id + "&max=" + String.valueOf(num) + "&photo_id=" + photo_id + "&order_by=" + "desc" );
		return json;
	}
	
	
	
	

}
