package com.solvalio.android.debug;

import android.util.Log;

/**
 * Whether the library prints diagnostics; switched on by the "solvalio" log tag at DEBUG level
 * (adb shell setprop log.tag.solvalio DEBUG).
 */
public class DebugMode {
	public static boolean isEnabled() {
		return Log.isLoggable("solvalio", Log.DEBUG);
	}
}
