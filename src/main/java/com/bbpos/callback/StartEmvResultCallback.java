/*
 * Carries a start-EMV result and its KSN to the driver's static listener, which is looked up when
 * run is called.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.StartEmvResult;

/**
 * Calls the listener's onReturnStartEmvResult on the main thread.
 */
final class StartEmvResultCallback implements Runnable {
	private final StartEmvResult startEmvResult;
	private final String ksn;

	StartEmvResultCallback(EmvSwipeDriver driver, StartEmvResult startEmvResult, String ksn) {
		this.startEmvResult = startEmvResult;
		this.ksn = ksn;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnStartEmvResult(startEmvResult, ksn);
	}
}
