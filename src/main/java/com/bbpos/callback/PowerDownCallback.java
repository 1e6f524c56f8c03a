package com.bbpos.callback;

/**
 * Calls the listener's onPowerDown on the main thread.
 */
final class PowerDownCallback implements Runnable {
	PowerDownCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// The listener is the static one, read when this runs rather than when it is posted.
		EmvSwipeDriver.listener.onPowerDown();
	}
}
