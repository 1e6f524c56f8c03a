/*
 * Holds a master key injection outcome and its data table from construction, then hands both to
 * the driver's static listener when run.
 */
package com.bbpos.callback;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnInjectMasterKeyResult on the main thread.
 */
final class InjectMasterKeyCallback implements Runnable {
	private final boolean isSuccess;
	private final Hashtable data;

	InjectMasterKeyCallback(EmvSwipeDriver driver, boolean isSuccess, Hashtable data) {
		this.isSuccess = isSuccess;
		this.data = data;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnInjectMasterKeyResult(isSuccess, data);
	}
}
