/*
 * Stand-in for the image chooser library: starts the gallery pick (291) or the camera (294) for
 * result, then turns the result into a local file and tells the listener, on a worker thread.
 */
package com.welvavik.com.bloomer.chooserimage.library;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

	public static final int CHOOSE_IMAGE = 291, TAKE_PICTURE = 294;

	private final Activity activity;
	private final int chooserType;
	private ImageChooserListener listener;
	private String filePath;

	/** The flag is kept for the callers; it changes nothing here. */
	public ImageChooserManager(Activity activity, int chooserType, boolean flag) {
		// The library reads this flag to decide whether to make thumbnails of the chosen picture,
		// while this stub makes none.
		this.activity = activity;
		this.chooserType = chooserType;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the pick or capture for result with the chooser type as request code. Returns the
	 * path to keep across recreation: the camera's file, or null for the gallery.
	 */
	public String choose() throws Exception {
		if (listener == null) {
			throw new IllegalArgumentException("ImageChooserListener not set");
		}
		Intent intent;
		if (chooserType == TAKE_PICTURE) {
			File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File file = new File(dir != null ? dir : activity.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
			filePath = file.getAbsolutePath();
			Uri output = Uri.fromFile(file);
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
			// Given clip data keeps the file: Uri as it is (the platform would swap it for a media one).
			intent.setClipData(ClipData.newRawUri("", output));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else if (chooserType == CHOOSE_IMAGE) {
			filePath = null;
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		} else {
			throw new IllegalArgumentException("Unknown chooser type " + chooserType);
		}
		activity.startActivityForResult(intent, chooserType);
		return filePath;
	}

	/** Restores the path choose() returned, after the activity was recreated. */
	public void reinitialize(String path) {
		filePath = path;
	}

	/**
	 * Makes the result a local file (the camera's file, or a copy of the picked picture in the
	 * cache dir) and tells the listener, on a worker thread. Results of other requests are ignored.
	 */
	public void submit(int requestCode, final Intent data) {
		if (requestCode != chooserType) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File file = null;
					if (chooserType == TAKE_PICTURE && filePath != null) {
						file = new File(filePath);
					} else if (chooserType == CHOOSE_IMAGE && data != null && data.getData() != null) {
						file = copy(data.getData());
					}
					if (file == null || file.length() == 0) {
						listener.onError("No picture was chosen");
					} else {
						listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
					}
				} catch (Exception e) {
					listener.onError("Cannot read the picture: " + e.getMessage());
				}
			}
		}).start();
	}

	private File copy(Uri uri) throws Exception {
		File file = new File(activity.getCacheDir(), "chosen_" + System.currentTimeMillis());
		InputStream in = "content".equals(uri.getScheme())
				? activity.getContentResolver().openInputStream(uri) : new FileInputStream(uri.getPath());
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return file;
	}
}
