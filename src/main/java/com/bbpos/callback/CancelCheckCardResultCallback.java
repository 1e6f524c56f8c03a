package com.bbpos.callback;

/**
 * Calls the listener's onReturnCancelCheckCardResult on the main thread.
 */
final class CancelCheckCardResultCallback implements Runnable {
	private final boolean isSuccess;

	/**
	 * The driver argument is unused; the call goes to the static listener.
	 */
	CancelCheckCardResultCallback(EmvSwipeDriver driver, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnCancelCheckCardResult(isSuccess);
	}
}
