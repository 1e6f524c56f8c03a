package com.bbpos.callback;

/**
 * Calls the listener's onRequestClearDisplay on the main thread.
 */
final class ClearDisplayRequestCallback implements Runnable {
	/**
	 * The driver argument is unused; the call goes to the static listener.
	 */
	ClearDisplayRequestCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		EmvSwipeDriver.listener.onRequestClearDisplay();
	}
}
