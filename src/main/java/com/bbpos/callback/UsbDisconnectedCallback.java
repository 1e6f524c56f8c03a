package com.bbpos.callback;

/**
 * Calls the listener's onUsbDisconnected on the main thread.
 */
final class UsbDisconnectedCallback implements Runnable {
	UsbDisconnectedCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// The listener is looked up when this runs, not when it is posted.
		EmvSwipeDriver.listener.onUsbDisconnected();
	}
}
