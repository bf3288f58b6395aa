/*
 * Adds nothing of its own: the same lazy, non-cancelable dialog as LoadingDialog, under a separate
 * type.
 */
package com.welvavik.bloomer.Class;

import android.content.Context;

/**
 * The race board's loading dialog, shown on the first start while the board loads.
 */
public class RaceLoadingDialog extends LoadingDialog {

	public RaceLoadingDialog(Context context) {
		super(context);
	}
}
