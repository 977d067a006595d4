package com.solvalio.android.debug;

import com.solvalio.android.logging.ErrorLogger;

/**
 * Diagnostic messages of the library, written to standard output.
 */
public class Logger {
	public static boolean isDebugEnabled() {
		return DebugMode.isEnabled();
	}

	public static void logError(Throwable t) {
		ErrorLogger.log(t);
	}

	public static void logMessage(String message) {
		System.out.println(message);
	}
}
