/*
 * Pairs an error code with its message so that both reach the driver's static listener in a single
 * onError call when run.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Calls the listener's onError on the main thread.
 */
final class ErrorCallback implements Runnable {
	private final ErrorCode errorState;
	private final String errorMessage;

	ErrorCallback(EmvSwipeDriver driver, ErrorCode errorState, String errorMessage) {
		this.errorState = errorState;
		this.errorMessage = errorMessage;
	}

	public final void run() {
		EmvSwipeDriver.listener.onError(errorState, errorMessage);
	}
}
