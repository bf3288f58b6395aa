/*
 * Plain data holder for one notification entry, filled through setters and read through getters
 * without checks. It keeps two ids, the user id in uid and its own notification_id, along with
 * display data, a time, related post and photo ids, a content string and a type string. me starts
 * as false; the other fields stay null or zero until set.
 */
package com.welvavik.bloomer.Class;

public class Notification {

	//data
	private String uid;
	
	/**
	 * Separate from uid: setId and getId handle uid, while setNotificationId and getNotificationId
	 * handle this one.
	 */
	private String notification_id;

	private String name;

	private String avatar;
	
	private String photo;
	
	private String flowers;
	
	/**
	 * A long, matching Chat rather than Face.
	 */
	private long time;
	
	private String post_id;
	
	private String photo_id;
	
	/**
	 * The notification kind is free text; nothing here restricts which strings are stored.
	 */
	private String type;
	
	private String content;
	/**
	 * Boxed Boolean starting at false; setMe(null) makes getMe return null.
	 */
	private Boolean me = false;

	//setter
    public void setId(String id){
		uid = id;
	}
	//getter
	public String getId(){
		return uid;
	}
	
	public void setNotificationId(String notification_id){
		this.notification_id = notification_id;
	}

	//getter
	public String getNotificationId(){
		return notification_id;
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
	
	public void setTime(long time){
		this.time = time;
	}
	
	public long getTime(){
		return time;
	}
	
	public void setPostId(String post_id){
		this.post_id = post_id;
	}
	
	public String getPostId(){
		return post_id;
	}
	
	
	public void setPhotoId(String photo_id){
		this.photo_id = photo_id;
	}
	
	public String getPhotoId(){
		return photo_id;
	}
	
	public void setContent(String content){
		this.content = content;
	}
	
	public String getContent(){
		return content;
	}

	public void setMe(Boolean me){
		this.me = me;
	}
	
	public Boolean getMe(){
		return me;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getType(){
		return type;
	}
  
}
