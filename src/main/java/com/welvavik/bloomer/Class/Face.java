/*
 * Plain data holder for one face entry, filled through setters and read through getters with no
 * checks or conversions. Every field keeps whatever was last set; strings stay null and numbers
 * stay zero until set, while my_face starts as false.
 */
package com.welvavik.bloomer.Class;

public class Face {
	//data
	private int id;

	private String name;

	private String avatar;
	
	private String photo;
	
	/**
	 * The flower count is kept as a String, so any numeric use needs parsing by the caller.
	 */
	private String flowers;
	
	/**
	 * Time is an int here, while Chat and Notification store a long.
	 */
	private int time;
	
	private String post_id;
	
	private String post_content;
	
	private String photo_id;
	
	/**
	 * Stored as given, with no range or ordering enforced.
	 */
	private int rank;
	
	/**
	 * Defaults to false; only setMyFace changes it.
	 */
	private boolean my_face = false;
	
	
	//setter
	public void setId(int id){
		this.id = id;
	}

	//getter
	public int getId(){
		return id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public void setAvatar(String avatar){
		this.avatar = avatar;
	}
	
	public String getAvatar(){
		return avatar;
	}
	
	public void setPhoto(String photo){
		this.photo = photo;
	}
	
	public String getPhoto(){
		return photo;
	}

	public void setFlower(String flowers){
		this.flowers = flowers;
	}

	public String getFlower(){
		return flowers;
	}
	
	public void setTime(int time){
		this.time = time;
	}
	
	public int getTime(){
		return time;
	}
	
	public void setPostId(String post_id){
		this.post_id = post_id;
	}
	
	public String getPostId(){
		return post_id;
	}
	
	
	public void setPostContent(String post_content){
		this.post_content = post_content;
	}
	
	public String getPostContent(){
		return post_content;
	}
	
	public void setPhotoId(String photo_id){
		this.photo_id = photo_id;
	}
	
	public String getPhotoId(){
		return photo_id;
	}

	public void setRank(int rank){
		this.rank = rank;
	}
	
	public int getRank(){
		return rank;
	}
	
	public void setMyFace(boolean my_face){
		this.my_face = my_face;
	}
	
	public boolean getMyFace(){
		return my_face;
	}
  
}
