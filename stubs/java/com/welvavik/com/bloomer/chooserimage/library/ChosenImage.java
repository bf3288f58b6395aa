/*
 * Stand-in for the image chooser library: a chosen picture, as a local file.
 */
package com.welvavik.com.bloomer.chooserimage.library;

public class ChosenImage {

	/**
	 * Only the original path is kept here, while the library's chosen image also carries thumbnail
	 * paths.
	 */
	private final String filePathOriginal;

	public ChosenImage(String filePathOriginal) {
		this.filePathOriginal = filePathOriginal;
	}

	/** Absolute path of the local file. */
	public String getFilePathOriginal() {
		return filePathOriginal;
	}
}
