/*
 * Wraps a battery warning level in a task the driver can post; the level reaches the listener
 * exactly as given.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.BatteryLevel;

/**
 * Calls the listener's onBatteryLow on the main thread.
 */
final class BatteryLowCallback implements Runnable {
	private final BatteryLevel batteryStatus;

	BatteryLowCallback(EmvSwipeDriver driver, BatteryLevel batteryStatus) {
		this.batteryStatus = batteryStatus;
	}

	public final void run() {
		EmvSwipeDriver.listener.onBatteryLow(batteryStatus);
	}
}
