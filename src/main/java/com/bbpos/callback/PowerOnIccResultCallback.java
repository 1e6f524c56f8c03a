/*
 * Carries a card power-on outcome, its KSN, its ATR string and the ATR length, all fixed at
 * construction, to the driver's static listener in one call.
 */
package com.bbpos.callback;

/**
 * Calls the listener's onReturnPowerOnIccResult on the main thread.
 */
final class PowerOnIccResultCallback implements Runnable {
	private final boolean isSuccess;
	private final String ksn;
	private final String atr;
	private final int atrLength;

	PowerOnIccResultCallback(EmvSwipeDriver driver, boolean isSuccess, String ksn, String atr, int atrLength) {
		this.isSuccess = isSuccess;
		this.ksn = ksn;
		this.atr = atr;
		this.atrLength = atrLength;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
	}
}
