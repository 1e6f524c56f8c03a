/*
 * Calls internalFunction1(true, "BLE disconnected") on the BBDeviceOTAController from
 * getInstance(null, null); any Throwable from either call is caught and discarded.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class BleDisconnectedTask implements Runnable {

    BleDisconnectedTask(WisePadController wisePadController) {
        super();
    }

    @Override
    public void run() {
		try {
			BBDeviceOTAController controller;
			controller = BBDeviceOTAController.getInstance(null, null);
			controller.internalFunction1(true, "BLE disconnected");
		} catch (Throwable e) {
		}
	}

}
