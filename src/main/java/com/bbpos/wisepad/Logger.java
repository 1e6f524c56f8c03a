/*
 * Writes debug messages to logcat under the tag WisePadController, gated by one static flag that
 * setEnabled sets for every caller in the process.
 */
package com.bbpos.wisepad;

import android.util.Log;

/**
 * The console log in logcat, off until setEnabled(true).
 */
final class Logger {

	private static final String TAG = "WisePadController";
	private static boolean enabled = false;

	private Logger() {
	}

	static void setEnabled(boolean isEnabled) {
		enabled = isEnabled;
	}

	static boolean isEnabled() {
		return enabled;
	}

	static void debug(String message) {
		if (enabled) {
			Log.d(TAG, message);
		}
	}
}
