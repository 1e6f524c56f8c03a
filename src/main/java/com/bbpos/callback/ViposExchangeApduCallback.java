package com.bbpos.callback;

/**
 * Calls the listener's onReturnViposExchangeApduResult on the main thread.
 */
final class ViposExchangeApduCallback implements Runnable {
	private final String apdu;

	ViposExchangeApduCallback(EmvSwipeDriver driver, String apdu) {
		this.apdu = apdu;
	}

	public final void run() {
		// The APDU string is captured at construction and passed on unchanged.
		EmvSwipeDriver.listener.onReturnViposExchangeApduResult(apdu);
	}
}
