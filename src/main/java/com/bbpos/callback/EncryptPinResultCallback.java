package com.bbpos.callback;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnEncryptPinResult on the main thread.
 */
final class EncryptPinResultCallback implements Runnable {
	private final Hashtable data;

	EncryptPinResultCallback(EmvSwipeDriver driver, Hashtable data) {
		this.data = data;
	}

	public final void run() {
		// The table reaches the listener as given; nothing is copied or checked here.
		EmvSwipeDriver.listener.onReturnEncryptPinResult(data);
	}
}
