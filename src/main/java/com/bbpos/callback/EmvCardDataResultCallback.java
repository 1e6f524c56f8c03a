/*
 * Wraps a card data result in a task; the flag and the TLV reach the listener as given, with no
 * parsing or masking.
 */
package com.bbpos.callback;

/**
 * Calls the listener's onReturnEmvCardDataResult on the main thread.
 */
final class EmvCardDataResultCallback implements Runnable {
	private final boolean isSuccess;
	private final String tlv;

	EmvCardDataResultCallback(EmvSwipeDriver driver, boolean isSuccess, String tlv) {
		this.isSuccess = isSuccess;
		this.tlv = tlv;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnEmvCardDataResult(isSuccess, tlv);
	}
}
