package com.solvalio.android.pdf.errors;

import android.util.Log;

/**
 * Reports the errors met while a document is read or drawn.
 */
public class PDFErrorHandling {
	public static void addError(Throwable t, String message) {
		Log.w("PDF", message + t, t);
	}
}
