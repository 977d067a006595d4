package com.solvalio.viewer.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Messages of the viewer and its form scripts, shown as dialogs on the activity's UI thread (form
 * scripts may run on other threads).
 */
public final class ViewerUtils {
	public static void showMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	public static void showError(Activity activity, Throwable error) {
		showMessage(activity, error.toString());
	}
}
