package com.bbpos.callback;

/**
 * Calls the listener's onRequestCheckServerConnectivity on the main thread.
 */
final class ServerConnectivityRequestCallback implements Runnable {
	ServerConnectivityRequestCallback(EmvSwipeDriver driver) {
	}

	/**
	 * The listener is looked up when this runs, so a listener swapped before then receives the
	 * call.
	 */
	public final void run() {
		EmvSwipeDriver.listener.onRequestCheckServerConnectivity();
	}
}
