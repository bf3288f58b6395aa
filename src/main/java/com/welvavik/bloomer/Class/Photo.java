/*
 * Holds a photo's name, image id and image string in public fields, set by the constructor and
 * writable afterwards.
 */
package com.welvavik.bloomer.Class;

import java.io.Serializable;

final public class Photo implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps serialized Photo objects compatible as long as the fields
	 * stay unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	public String name;
	
	public String image_id;
	
	public String image;
	
	public Photo(String name, String image_id, String image) {
		this.name = name;
		this.image = image;
		this.image_id = image_id;
	}
	
	
}
