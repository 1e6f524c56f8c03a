/*
 * Calls internalFunction1 with true and a fixed message on the BBDeviceOTAController from
 * getInstance(null, null); any Throwable from either call is caught and discarded.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class FirmwareNotSupportedTask implements Runnable {

    FirmwareNotSupportedTask(WisePadController wisePadController) {
        super();
    }

    public void run() {
		try {
			BBDeviceOTAController controller;
			controller = BBDeviceOTAController.getInstance(null, null);
			controller.internalFunction1(true, "Fimware not supported");
		} catch (Throwable e) {
		}
	}
}
