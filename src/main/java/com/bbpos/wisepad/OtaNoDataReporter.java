/*
 * Calls BBDeviceOTAController's internalFunction1 with true and "No data". Any Throwable is
 * reported to the controller as an UNKNOWN error with an empty message.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaNoDataReporter implements Runnable {

	private CommandQueue owner;

	OtaNoDataReporter(CommandQueue owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "No data");
		} catch (Throwable e) {
			owner.controller.onError(WisePadController.Error.UNKNOWN, "");
		}
	}
}
