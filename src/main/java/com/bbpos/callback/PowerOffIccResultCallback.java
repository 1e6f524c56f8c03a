package com.bbpos.callback;

/**
 * Calls the listener's onReturnPowerOffIccResult on the main thread.
 */
final class PowerOffIccResultCallback implements Runnable {
	private final boolean isSuccess;

	PowerOffIccResultCallback(EmvSwipeDriver driver, boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public final void run() {
		// The result is fixed when the callback is built; the listener is read when it runs.
		EmvSwipeDriver.listener.onReturnPowerOffIccResult(isSuccess);
	}
}
