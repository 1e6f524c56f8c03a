package com.bbpos.callback;

/**
 * Calls the listener's onUsbConnected on the main thread.
 */
final class UsbConnectedCallback implements Runnable {
	UsbConnectedCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// The listener is looked up when this runs, not when it is posted.
		EmvSwipeDriver.listener.onUsbConnected();
	}
}
