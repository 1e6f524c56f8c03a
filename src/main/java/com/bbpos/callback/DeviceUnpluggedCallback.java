package com.bbpos.callback;

/**
 * Calls the listener's onDeviceUnplugged on the main thread.
 */
final class DeviceUnpluggedCallback implements Runnable {
	DeviceUnpluggedCallback(EmvSwipeDriver driver) {
	}

	public final void run() {
		// Posted by onDeviceUnplugged after the pending command was cleared.
		EmvSwipeDriver.listener.onDeviceUnplugged();
	}
}
