package com.bbpos.callback;

/**
 * Calls the listener's onReversalDataDetected on the main thread.
 */
final class ReversalDataCallback implements Runnable {
	/**
	 * The driver argument is not kept; run reads the static listener instead.
	 */
	ReversalDataCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		EmvSwipeDriver.listener.onReversalDataDetected();
	}
}
