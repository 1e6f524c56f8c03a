package com.bbpos.callback;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnDeviceInfo on the main thread.
 */
final class DeviceInfoCallback implements Runnable {
	private final Hashtable deviceInfoTable;

	DeviceInfoCallback(EmvSwipeDriver driver, Hashtable deviceInfoTable) {
		this.deviceInfoTable = deviceInfoTable;
	}

	public final void run() {
		// The static listener is read at run time, so the newest driver's listener receives this.
		EmvSwipeDriver.listener.onReturnDeviceInfo(deviceInfoTable);
	}
}
