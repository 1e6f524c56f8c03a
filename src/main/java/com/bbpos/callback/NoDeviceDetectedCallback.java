package com.bbpos.callback;

/**
 * Calls the listener's onNoDeviceDetected on the main thread.
 */
final class NoDeviceDetectedCallback implements Runnable {
	NoDeviceDetectedCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// Nothing is carried; this is a plain notification.
		EmvSwipeDriver.listener.onNoDeviceDetected();
	}
}
