package com.bbpos.callback;

/**
 * Calls the listener's onBatchDataDetected on the main thread.
 */
final class BatchDataCallback implements Runnable {
	/**
	 * The driver argument is unused; the call goes to the static listener.
	 */
	BatchDataCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		EmvSwipeDriver.listener.onBatchDataDetected();
	}
}
