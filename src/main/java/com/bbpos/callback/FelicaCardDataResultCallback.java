/*
 * Captures a FeliCa exchange status and its result string, then passes them together to the
 * driver's static listener when run. The driver argument is not stored.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.NfcDataStatus;

/**
 * Calls the listener's onReturnFelicaCardDataResult on the main thread.
 */
final class FelicaCardDataResultCallback implements Runnable {
	private final NfcDataStatus nfcDataExchangeStatus;
	private final String result;

	FelicaCardDataResultCallback(EmvSwipeDriver driver, NfcDataStatus nfcDataExchangeStatus, String result) {
		this.nfcDataExchangeStatus = nfcDataExchangeStatus;
		this.result = result;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnFelicaCardDataResult(nfcDataExchangeStatus, result);
	}
}
