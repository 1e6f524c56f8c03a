package com.bbpos.callback;

/**
 * Calls the listener's onReturnCapkDetail on the main thread.
 */
final class CapkDetailCallback implements Runnable {
	private final CapkDetail capk;

	CapkDetailCallback(EmvSwipeDriver driver, CapkDetail capk) {
		// The driver argument is unused; the record goes to the static listener.
		this.capk = capk;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnCapkDetail(capk);
	}
}
