package com.bbpos.callback;

/**
 * Calls the listener's onRequestTerminalTime on the main thread.
 */
final class TerminalTimeRequestCallback implements Runnable {
	TerminalTimeRequestCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// The listener is looked up when this runs, not when it is posted.
		EmvSwipeDriver.listener.onRequestTerminalTime();
	}
}
