/*
 * Carries the batch APDU result table to the driver's static listener when run is called.
 */
package com.bbpos.callback;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnViposBatchExchangeApduResult on the main thread.
 */
final class ViposBatchExchangeApduCallback implements Runnable {
	private final Hashtable result;

	ViposBatchExchangeApduCallback(EmvSwipeDriver driver, Hashtable result) {
		this.result = result;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnViposBatchExchangeApduResult(result);
	}
}
