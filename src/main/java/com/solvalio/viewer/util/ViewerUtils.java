package com.solvalio.viewer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.LocalizedStrings;

import java.io.File;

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

	public static void showAlert(Activity activity, String message) {
		showMessage(activity, message);
	}

	/**
	 * Logs the error and shows it.
	 */
	public static void handleException(Activity activity, Throwable error) {
		ErrorLogger.log(error);
		showError(activity, error);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean canEditFields(PDFDocument document) {
		return document.getPermissions().canFillInForm();
	}

	public static boolean canEditAnnotations(PDFDocument document) {
		return document.getPermissions().canModifyAnnotations();
	}

	public static void showCannotEditFields(Activity activity) {
		showMessage(activity, LocalizedStrings.get("cannoteditfields"));
	}

	public static void showCannotEditAnnotations(Activity activity) {
		showMessage(activity, LocalizedStrings.get("cannoteditannotations"));
	}

	public static File getExternalDir() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * The smallest rectangle of whole pixels that holds r.
	 */
	public static Rect toRect(RectF r) {
		Rect rect = new Rect();
		r.roundOut(rect);
		return rect;
	}

	public static int dpToPixels(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
