/*
 * Plain holder for one slide, filled through setters with no checks; id and name can be set, but
 * no getter in this class reads them.
 */
package com.welvavik.bloomer.Class;

/**
 * One slider page: a picture and its post. Sent to CropImageSliderActivity as Gson JSON, which
 * reads the keys imageUrl, photo_id and imageCropUrl, so those field names must stay.
 */
public class ImageSlider {
	private int id;
	private String name;
	private String imageUrl;
	private String imageCropUrl;
	/**
	 * The accessors are named getPhotoId and setPhotoId, but the JSON key comes from this field's
	 * name, not from them.
	 */
	private String photo_id;
	private String caption;
	private String flower;
	private String postId;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageCropUrl() {
		return imageCropUrl;
	}

	public void setImageCropUrl(String imageCropUrl) {
		this.imageCropUrl = imageCropUrl;
	}

	public String getPhotoId() {
		return photo_id;
	}

	public void setPhotoId(String photo_id) {
		this.photo_id = photo_id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getFlower() {
		return flower;
	}

	public void setFlower(String flower) {
		this.flower = flower;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}
}
