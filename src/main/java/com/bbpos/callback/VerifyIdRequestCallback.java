package com.bbpos.callback;

/**
 * Calls the listener's onRequestVerifyId on the main thread.
 */
final class VerifyIdRequestCallback implements Runnable {
	private final String verifyIDTlv;

	VerifyIdRequestCallback(EmvSwipeDriver driver, String verifyIDTlv) {
		this.verifyIDTlv = verifyIDTlv;
	}

	public final void run() {
		// The TLV string is captured at construction and passed on unchanged.
		EmvSwipeDriver.listener.onRequestVerifyId(verifyIDTlv);
	}
}
