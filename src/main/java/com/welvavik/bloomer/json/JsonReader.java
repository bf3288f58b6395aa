package com.welvavik.bloomer.json;

import com.welvavik.bloomer.Class.ImageSlider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader {

	/**
	 * Expects the object that holds "products" directly, such as the data member of
	 * GetJSONObject's result. A missing key throws JSONException.
	 */
	public static List<ImageSlider> getHome(JSONObject jsonObject) throws JSONException {  
		   
		List<ImageSlider> images = new ArrayList<ImageSlider>();
		
		// read the products array
		JSONArray jsonArray = jsonObject.getJSONArray("products");
		
		for(int i = 0; i < jsonArray.length(); i++ ){
			ImageSlider image = new ImageSlider();       
		
	        // Ids can arrive as strings such as "434"; getInt converts them.
	        JSONObject productObj = jsonArray.getJSONObject(i);  
	          
	        // get the id of object   
	        image.setId(productObj.getInt("id"));  
	          
	        // get the name of object   
	        image.setName(productObj.getString("name"));
		        
	        // get the image url of object   
	        image.setImageUrl(productObj.getString("image_url"));
	        images.add(image);
		}
		
		return images;
	}
}
