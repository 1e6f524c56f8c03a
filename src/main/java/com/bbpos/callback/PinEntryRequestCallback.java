package com.bbpos.callback;

/**
 * Calls the listener's onRequestPinEntry on the main thread.
 */
final class PinEntryRequestCallback implements Runnable {
	PinEntryRequestCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// The listener is the static one, read when this runs rather than when it is posted.
		EmvSwipeDriver.listener.onRequestPinEntry();
	}
}
