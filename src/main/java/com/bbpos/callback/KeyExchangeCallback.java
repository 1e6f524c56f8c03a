/*
 * Holds a key exchange outcome with its data table and passes both to the driver's static listener
 * in one call when run.
 */
package com.bbpos.callback;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnKeyExchangeResult on the main thread.
 */
final class KeyExchangeCallback implements Runnable {
	private final boolean isSuccess;
	private final Hashtable data;

	KeyExchangeCallback(EmvSwipeDriver driver, boolean isSuccess, Hashtable data) {
		this.isSuccess = isSuccess;
		this.data = data;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnKeyExchangeResult(isSuccess, data);
	}
}
