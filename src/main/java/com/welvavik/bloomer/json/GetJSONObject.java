/*
 * Builds a JSONObject from a constant string: a true status flag and a data object whose products
 * array holds five entries, each with id, name and image_url.
 */
package com.welvavik.bloomer.json;

import com.welvavik.bloomer.utils.JsonParser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetJSONObject {
	
	public static JSONObject getJSONObject(String url) throws IOException, JSONException{
		
		JsonParser jParser = new JsonParser(null);
		
		JSONObject json = null;
		// fixed sample data; the url is not requested
		String JSONString = "{\"status\": true,\"data\": {\"products\": [{\"id\": \"434\",\"name\": \"Pattern - Fractal Wallpaper\",\"image_url\": \"http://www.idangero.us/sliders/swiper/img/slider1-2.png\"},{\"id\": \"431\",\"name\": \"Mickey Mouse\",\"image_url\": \"http://www.idangero.us/sliders/swiper/img/slider1-1.png\"},{\"id\": \"424\",\"name\": \"Pattern - Wallpaper\",\"image_url\": \"http://www.menucool.com/slider/prod/image-slider-5.jpg\"},{\"id\": \"426\",\"name\": \"Batman\",\"image_url\": \"http://www.menucool.com/slider/prod/image-slider-2.jpg\"},{\"id\": \"419\",\"name\": \"Pattern - Music\",\"image_url\": \"http://www.92pixels.com/wp-content/uploads/2013/07/dnivo-slider-7.jpg\"}]}}";
		
		// Each call parses again and returns a new object, so a caller may change it without
		// affecting later calls.
		json = new JSONObject(JSONString);
		
		return json;
	}
}
