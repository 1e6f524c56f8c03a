package com.bbpos.callback;

/**
 * Calls the listener's onReturnBatchData on the main thread.
 */
final class BatchDataResultCallback implements Runnable {
	private final String tlv;

	/**
	 * The driver argument is unused; the call goes to the static listener.
	 */
	BatchDataResultCallback(EmvSwipeDriver driver, String tlv) {
		this.tlv = tlv;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnBatchData(tlv);
	}
}
