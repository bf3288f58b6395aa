/*
 * Stand-in for the crop-image library: a screenless activity that decodes the source picture (file:
 * or content: Uri), crops it (the largest centred square when asked), writes it as JPEG to the
 * destination file: Uri and finishes with RESULT_OK and that Uri, or with Crop.RESULT_ERROR and
 * the failure.
 */
package com.welvavik.cropimage.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything happens in onCreate, and the activity finishes without showing anything. The
		// library's crop activity instead shows the picture with a crop frame the user moves, and
		// saves only after the user confirms.
		Intent request = getIntent();
		Uri source = request.getData();
		Uri destination = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			InputStream in = "content".equals(source.getScheme())
					? getContentResolver().openInputStream(source) : new FileInputStream(source.getPath());
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap == null) {
				throw new IOException("Cannot read the picture " + source);
			}
			if (request.getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
				int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
				bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
						(bitmap.getHeight() - side) / 2, side, side);
			}
			OutputStream out = new FileOutputStream(destination.getPath());
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, destination));
		} catch (Exception e) {
			setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
		}
		finish();
	}
}
