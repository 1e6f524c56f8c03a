package com.bbpos.callback;

/**
 * Calls the listener's onRequestFinalConfirm on the main thread.
 */
final class FinalConfirmRequestCallback implements Runnable {
	FinalConfirmRequestCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// No data is carried; the listener is only asked to confirm.
		EmvSwipeDriver.listener.onRequestFinalConfirm();
	}
}
