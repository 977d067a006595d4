package com.solvalio.android.pdf.errors;

import android.util.Log;

/**
 * Reports the errors met while a document is read or drawn.
 */
public class PDFErrorHandling {
	public static void addError(Throwable t, String message) {
		Log.w("PDF", message + t, t);
	}

	/**
	 * PDFBox, which stands in for the library's fonts, always draws a font it can't load with a
	 * substitute, so there is nothing to switch.
	 */
	public static void setUseSubstituteFont(boolean use) {
	}
}
