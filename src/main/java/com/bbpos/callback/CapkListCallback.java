package com.bbpos.callback;

import java.util.List;

/**
 * Calls the listener's onReturnCapkList on the main thread.
 */
final class CapkListCallback implements Runnable {
	private final List capkList;

	CapkListCallback(EmvSwipeDriver driver, List capkList) {
		// The driver argument is unused; the list goes to the static listener.
		this.capkList = capkList;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnCapkList(capkList);
	}
}
