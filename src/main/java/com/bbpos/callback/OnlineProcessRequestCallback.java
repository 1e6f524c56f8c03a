package com.bbpos.callback;

/**
 * Calls the listener's onRequestOnlineProcess on the main thread.
 */
final class OnlineProcessRequestCallback implements Runnable {
	private final String tlv;

	OnlineProcessRequestCallback(EmvSwipeDriver driver, String tlv) {
		this.tlv = tlv;
	}

	public final void run() {
		// The TLV string reaches the listener unchanged.
		EmvSwipeDriver.listener.onRequestOnlineProcess(tlv);
	}
}
