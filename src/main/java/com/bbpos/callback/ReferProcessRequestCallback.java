package com.bbpos.callback;

/**
 * Calls the listener's onRequestReferProcess on the main thread.
 */
final class ReferProcessRequestCallback implements Runnable {
	private final String pan;

	ReferProcessRequestCallback(EmvSwipeDriver driver, String pan) {
		this.pan = pan;
	}

	public final void run() {
		// The PAN is fixed when the callback is posted and reaches the listener unchanged.
		EmvSwipeDriver.listener.onRequestReferProcess(pan);
	}
}
