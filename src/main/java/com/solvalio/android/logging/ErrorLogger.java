/*
 * Writes a throwable's stack trace to the Android error log under the tag "error", and passes on
 * whether DebugMode is enabled.
 */
package com.solvalio.android.logging;

import android.util.Log;

import com.solvalio.android.debug.DebugMode;

public class ErrorLogger {
	public static void log(Throwable t) {
		Log.e("error", Log.getStackTraceString(t));
	}

	public static boolean isDebugEnabled() {
		return DebugMode.isEnabled();
	}
}
