package com.bbpos.callback;

/**
 * Calls the listener's onReturnUpdateCapkResult on the main thread.
 */
final class UpdateCapkResultCallback implements Runnable {
	private final boolean isSuccess;

	UpdateCapkResultCallback(EmvSwipeDriver driver, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public final void run() {
		// The flag is captured at construction; the listener is looked up when this runs.
		EmvSwipeDriver.listener.onReturnUpdateCapkResult(isSuccess);
	}
}
