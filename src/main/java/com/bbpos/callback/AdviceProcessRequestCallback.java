package com.bbpos.callback;

/**
 * Calls the listener's onRequestAdviceProcess on the main thread.
 */
final class AdviceProcessRequestCallback implements Runnable {
	private final String tlv;

	/**
	 * The driver argument is not kept; the call goes to the static listener.
	 */
	AdviceProcessRequestCallback(EmvSwipeDriver driver, String tlv) {
		this.tlv = tlv;
	}

	public final void run() {
		EmvSwipeDriver.listener.onRequestAdviceProcess(tlv);
	}
}
