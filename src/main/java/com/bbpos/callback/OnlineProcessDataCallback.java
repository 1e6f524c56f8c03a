package com.bbpos.callback;

/**
 * Calls the listener's onOnlineProcessDataDetected on the main thread.
 */
final class OnlineProcessDataCallback implements Runnable {
	OnlineProcessDataCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// Nothing is carried; this is a plain notification.
		EmvSwipeDriver.listener.onOnlineProcessDataDetected();
	}
}
