package com.bbpos.callback;

/**
 * Calls the listener's onReturnPowerOffNfcResult on the main thread.
 */
final class PowerOffNfcResultCallback implements Runnable {
	private final boolean isSuccess;

	PowerOffNfcResultCallback(EmvSwipeDriver driver, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnPowerOffNfcResult(isSuccess);
	}
}
