package com.solvalio.viewer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.QPDFViewerView;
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

	/**
	 * A rectangle on the page as the annotations have theirs (x from the PDF's origin, y down from
	 * the crop box's top, in page units), in the page view's pixels.
	 */
	public static void pageToViewRect(RectF rect, PDFPage page, QPDFViewerView viewer) {
		float zoom = viewer.getCurrentScale();
		rect.offset(-page.getCropBox().left, 0);
		rect.set(rect.left * zoom, rect.top * zoom, rect.right * zoom, rect.bottom * zoom);
	}

	public static void mapToView(RectF rect, PDFPage page, QPDFViewerView viewer) {
		pageToViewRect(rect, page, viewer);
	}

	/**
	 * As pageToViewRect, grown by pad pixels on each side.
	 */
	public static void toScreenRect(RectF rect, PDFPage page, QPDFViewerView viewer, int pad) {
		pageToViewRect(rect, page, viewer);
		rect.inset(-pad, -pad);
	}

	/**
	 * How much more than the page's zoom an annotation's picture is drawn at: none, since the
	 * pictures are recorded in page units.
	 */
	public static float getRenderScale(QPDFViewerView viewer) {
		return 1;
	}
}
