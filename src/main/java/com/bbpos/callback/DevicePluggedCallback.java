package com.bbpos.callback;

/**
 * Calls the listener's onDevicePlugged on the main thread.
 */
final class DevicePluggedCallback implements Runnable {
	DevicePluggedCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// The static listener is read when this runs on the main handler.
		EmvSwipeDriver.listener.onDevicePlugged();
	}
}
