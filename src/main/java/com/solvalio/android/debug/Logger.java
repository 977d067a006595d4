package com.solvalio.android.debug;

/**
 * Diagnostic messages of the library, written to standard output.
 */
public class Logger {
	public static void logMessage(String message) {
		System.out.println(message);
	}
}
