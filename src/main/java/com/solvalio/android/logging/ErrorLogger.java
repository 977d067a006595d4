package com.solvalio.android.logging;

import android.util.Log;

public class ErrorLogger {
	public static void log(Throwable t) {
		Log.e("error", Log.getStackTraceString(t));
	}
}
