/*
 * Wraps a card balance result, a success flag and its TLV, in a task; the TLV is passed on as
 * given, unparsed.
 */
package com.bbpos.callback;

/**
 * Calls the listener's onReturnEmvCardBalance on the main thread.
 */
final class EmvCardBalanceCallback implements Runnable {
	private final boolean isSuccess;
	private final String tlv;

	EmvCardBalanceCallback(EmvSwipeDriver driver, boolean isSuccess, String tlv) {
		this.isSuccess = isSuccess;
		this.tlv = tlv;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnEmvCardBalance(isSuccess, tlv);
	}
}
