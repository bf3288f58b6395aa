/*
 * Plain data holder for one chat entry, filled through setters and read through matching getters,
 * with no logic between them. Each field is stored as given, so a getter returns null or zero
 * until its setter has been called, except me, which starts as false. The user relation in
 * type_user is an int that the TYPE_* constants name.
 */
package com.welvavik.bloomer.Class;

public class Chat {
	private String uid;
	
	private String name;

	private String avatar;

	private String photo;

	private String flowers;

	private long time;

	private String photo_id;

	private String post_id;

	/**
	 * Named values for type_user; setTypeUser stores any int without checking it against these
	 * three.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_BLOCK = 1;
	public static final int TYPE_BE_BLOCKED = 2;
	private int type_user;
	
	private int read;
	
	private boolean online;
	
	private String content;
	/**
	 * Boxed Boolean defaulting to false, so getMe returns false rather than null until setMe is
	 * called, but setMe(null) makes it return null.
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
	
	/**
	 * Time is a long here, unlike Face, which keeps an int.
	 */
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
	
	public void setRead(int read){
		this.read = read;
	}
	
	public int getRead(){
		return read;
	}

	public void setOnline(boolean online){
		this.online = online;
	}
	
	/**
	 * Returns the online flag stored by setOnline; callers must use this spelling of the getter
	 * name.
	 */
	public boolean getOline(){
		return online;
	}
	
	public void setTypeUser(int type_user){
		this.type_user = type_user;
	}
	
	public int getTypeUser(){
		return type_user;
	}
  
}
