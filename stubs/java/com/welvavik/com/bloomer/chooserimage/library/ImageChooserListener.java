/*
 * Stand-in for the image chooser library: the listener told of the chosen picture. Its calls may
 * come from a worker thread.
 */
package com.welvavik.com.bloomer.chooserimage.library;

public interface ImageChooserListener {

	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
