/*
 * The dialog is built lazily on the first show and then reused for every later show; because it
 * can't be cancelled, each show must be paired with dismissLoadingDialog.
 */
package com.welvavik.bloomer.Class;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal spinner over one screen while a request runs. Each instance has its own dialog; showing
 * it twice or dismissing it while hidden does nothing, and nothing is shown once the screen is
 * finishing.
 */
public class LoadingDialog {
	private Context context;
	private Dialog dialog;

	public LoadingDialog(Context context) {
		this.context = context;
	}

	public void showLoadingDialog() {
		if ((context instanceof Activity && ((Activity) context).isFinishing())
				|| (dialog != null && dialog.isShowing())) {
			return;
		}
		if (dialog == null) {
			// A Dialog needs a context that can host a window, normally the activity itself.
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(new ProgressBar(context));
			// A transparent window background leaves only the spinner visible.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Back and outside taps don't close it.
			dialog.setCancelable(false);
		}
		dialog.show();
	}

	/**
	 * Safe after the screen has gone: its window may already be removed.
	 */
	public void dismissLoadingDialog() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
