package com.bbpos.wisepad;

/**
 * Ends a scan after its timeout in seconds and reports the timeout: the LE scan, or the classic
 * discovery. A scan stopped or started again meanwhile is left alone.
 */
final class ScanTimeoutThread extends Thread {
	private final BluetoothManager manager;
	private final int scanTimeout;
	private final boolean classic;

	ScanTimeoutThread(BluetoothManager manager, int scanTimeout) {
		this(manager, scanTimeout, false);
	}

	ScanTimeoutThread(BluetoothManager manager, int scanTimeout, boolean classic) {
		this.manager = manager;
		this.scanTimeout = scanTimeout;
		this.classic = classic;
	}

	public final void run() {
		try {
			// Multiplied as long, so a large timeout in seconds cannot overflow int.
			Thread.sleep(this.scanTimeout * 1000L);
		} catch (InterruptedException e) {
			// An interrupt ends the thread without stopping the scan or reporting anything.
			return;
		}
		if (this.classic) {
			// Identity check: a replaced or cleared discoveryTimeoutThread means this timeout is
			// stale.
			if (this.manager.discoveryTimeoutThread == this) {
				this.manager.stopBtv2Scan();
				this.manager.controller.onBTv2ScanTimeout();
			}
		} else if (this.manager.scanTimeoutThread == this) {
			// Read before stopBtv4Scan, so the report depends on the mode as it was before
			// stopping.
			boolean scanning = this.manager.scanMode != 0;
			this.manager.stopBtv4Scan();
			if (scanning) {
				this.manager.controller.onBTv4ScanTimeout();
			}
		}
	}
}
