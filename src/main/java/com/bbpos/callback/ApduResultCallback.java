/*
 * Wraps one APDU exchange result in a task, so the driver can post it and the listener gets all
 * three values unchanged.
 */
package com.bbpos.callback;

/**
 * Calls the listener's onReturnApduResult on the main thread.
 */
final class ApduResultCallback implements Runnable {
	private final boolean isSuccess;
	private final String apduResult;
	private final int apduResultLength;

	ApduResultCallback(EmvSwipeDriver driver, boolean isSuccess, String apduResult, int apduResultLength) {
		this.isSuccess = isSuccess;
		this.apduResult = apduResult;
		this.apduResultLength = apduResultLength;
	}

	/**
	 * The static listener is read only when the task runs, not when it is built.
	 */
	public final void run() {
		EmvSwipeDriver.listener.onReturnApduResult(isSuccess, apduResult, apduResultLength);
	}
}
