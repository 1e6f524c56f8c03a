package com.bbpos.callback;

/**
 * Calls the listener's onReturnEmvLoadLog on the main thread.
 */
final class EmvLoadLogCallback implements Runnable {
	private final String[] emvLoadLog;

	EmvLoadLogCallback(EmvSwipeDriver driver, String[] emvLoadLog) {
		this.emvLoadLog = emvLoadLog;
	}

	public final void run() {
		// The log array reaches the listener as onReturnEmvLoadLog received it.
		EmvSwipeDriver.listener.onReturnEmvLoadLog(emvLoadLog);
	}
}
