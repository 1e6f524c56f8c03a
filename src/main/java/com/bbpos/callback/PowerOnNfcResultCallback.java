/*
 * Carries an NFC power-on outcome with its ATR string and ATR length, fixed at construction, to
 * the driver's static listener in one call. No KSN is passed here.
 */
package com.bbpos.callback;

/**
 * Calls the listener's onReturnPowerOnNfcResult on the main thread.
 */
final class PowerOnNfcResultCallback implements Runnable {
	private final boolean isSuccess;
	private final String atr;
	private final int atrLength;

	PowerOnNfcResultCallback(EmvSwipeDriver driver, boolean isSuccess, String atr, int atrLength) {
		this.isSuccess = isSuccess;
		this.atr = atr;
		this.atrLength = atrLength;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnPowerOnNfcResult(isSuccess, atr, atrLength);
	}
}
