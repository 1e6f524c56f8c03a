package com.bbpos.callback;

/**
 * Calls the listener's onReturnCapkLocation on the main thread.
 */
final class CapkLocationCallback implements Runnable {
	private final String location;

	CapkLocationCallback(EmvSwipeDriver driver, String location) {
		// The driver argument is unused; the location goes to the static listener.
		this.location = location;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnCapkLocation(location);
	}
}
