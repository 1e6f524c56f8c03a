package com.bbpos.callback;

/**
 * Calls the listener's onReturnTransactionLog on the main thread.
 */
final class TransactionLogCallback implements Runnable {
	private final String tlv;

	TransactionLogCallback(EmvSwipeDriver driver, String tlv) {
		this.tlv = tlv;
	}

	public final void run() {
		// The TLV is captured at construction and passed on unchanged.
		EmvSwipeDriver.listener.onReturnTransactionLog(tlv);
	}
}
