/*
 * Holds one photo id string, written by setPhotoId and read back unchanged by getPhotoId.
 */
package com.welvavik.bloomer.Class;

public class Banner {

	//data
	private String photo_id;

	//setter
	public void setPhotoId(String photo_id){
		this.photo_id = photo_id;
	}

	//getter
	public String getPhotoId(){
		return photo_id;
	}
	
}
