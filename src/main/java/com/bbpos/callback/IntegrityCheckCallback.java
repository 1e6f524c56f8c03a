package com.bbpos.callback;

/**
 * Calls the listener's onReturnIntegrityCheckResult on the main thread.
 */
final class IntegrityCheckCallback implements Runnable {
	private final boolean isSuccess;

	IntegrityCheckCallback(EmvSwipeDriver driver, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public final void run() {
		// Only the success flag is passed on; no detail data is carried.
		EmvSwipeDriver.listener.onReturnIntegrityCheckResult(isSuccess);
	}
}
