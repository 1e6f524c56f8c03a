package com.bbpos.callback;

/**
 * Calls the listener's onReturnReversalData on the main thread.
 */
final class ReversalDataResultCallback implements Runnable {
	private final String tlv;

	ReversalDataResultCallback(EmvSwipeDriver driver, String tlv) {
		this.tlv = tlv;
	}

	/**
	 * The listener is looked up when this runs, not when it is posted.
	 */
	public final void run() {
		EmvSwipeDriver.listener.onReturnReversalData(tlv);
	}
}
