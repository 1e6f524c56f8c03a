package com.bbpos.wisepad;

import com.bbpos.device.BBDeviceController;

/**
 * Releases, on the main thread, the bridge that WisePadController.resetConnection dropped.
 */
final class ReleaseTask implements Runnable {
	private final BBDeviceController bridge;

	ReleaseTask(WisePadController controller, BBDeviceController bridge) {
		this.bridge = bridge;
	}

	/**
	 * A null bridge is skipped, so posting this with no bridge does nothing.
	 */
	public void run() {
		if (this.bridge != null) {
			this.bridge.releaseConnection();
		}
	}
}
