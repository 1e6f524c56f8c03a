/*
 * Bundles an NFC data exchange status, the data string and a separate length, then delivers all
 * three to the driver's static listener when run.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.NfcDataStatus;

/**
 * Calls the listener's onReturnNfcDataExchangeResult on the main thread.
 */
final class NfcDataResultCallback implements Runnable {
	private final NfcDataStatus nfcDataExchangeStatus;
	private final String data;
	/**
	 * Passed through as given; nothing here checks it against data.
	 */
	private final int dataLength;

	NfcDataResultCallback(EmvSwipeDriver driver, NfcDataStatus nfcDataExchangeStatus, String data, int dataLength) {
		this.nfcDataExchangeStatus = nfcDataExchangeStatus;
		this.data = data;
		this.dataLength = dataLength;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnNfcDataExchangeResult(nfcDataExchangeStatus, data, dataLength);
	}
}
