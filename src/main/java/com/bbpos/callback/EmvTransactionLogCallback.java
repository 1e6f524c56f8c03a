/*
 * Holds a log array fixed at construction and hands it unchanged to the listener when run.
 */
package com.bbpos.callback;

/**
 * Calls the listener's onReturnEmvTransactionLog on the main thread.
 */
final class EmvTransactionLogCallback implements Runnable {
	private final String[] emvTransactionLog;

	EmvTransactionLogCallback(EmvSwipeDriver driver, String[] emvTransactionLog) {
		this.emvTransactionLog = emvTransactionLog;
	}

	/**
	 * Reads the static listener when run, not at construction.
	 */
	public final void run() {
		EmvSwipeDriver.listener.onReturnEmvTransactionLog(emvTransactionLog);
	}
}
