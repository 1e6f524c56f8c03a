package com.bbpos.callback;

import android.util.Log;

/**
 * Debug log of the driver. It writes only when the Android log level of its tag allows debug
 * output, as read by init.
 */
final class EmvLog {
	private static final String TAG = "EmvSwipe";
	private static boolean enabled = false;

	static void init() {
		// Read once here. A log level changed later takes effect only when init runs again.
		enabled = Log.isLoggable(TAG, Log.DEBUG);
	}

	static void log(String message) {
		if (enabled) {
			Log.d(TAG, message);
		}
	}
}
