package com.bbpos.callback;

/**
 * Calls the listener's onRequestSetAmount on the main thread.
 */
final class SetAmountRequestCallback implements Runnable {
	SetAmountRequestCallback(EmvSwipeDriver driver) {
	}

	/**
	 * The listener is looked up when this runs, not when it is posted.
	 */
	public final void run() {
		EmvSwipeDriver.listener.onRequestSetAmount();
	}
}
