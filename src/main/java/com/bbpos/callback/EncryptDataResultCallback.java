/*
 * Fixes an encryption outcome and its result table at construction, then delivers both to the
 * driver's static listener in one call when run.
 */
package com.bbpos.callback;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnEncryptDataResult on the main thread.
 */
final class EncryptDataResultCallback implements Runnable {
	private final boolean isSuccess;
	private final Hashtable data;

	EncryptDataResultCallback(EmvSwipeDriver driver, boolean isSuccess, Hashtable data) {
		this.isSuccess = isSuccess;
		this.data = data;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnEncryptDataResult(isSuccess, data);
	}
}
