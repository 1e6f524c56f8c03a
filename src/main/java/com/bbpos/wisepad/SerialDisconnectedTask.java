/*
 * Calls internalFunction1(true, "Serial disconnected") on the BBDeviceOTAController from
 * getInstance(null, null); any Throwable from either call is caught and discarded.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class SerialDisconnectedTask implements Runnable {

    SerialDisconnectedTask(WisePadController wisePadController) {
        super();
    }

    public void run() {
		try {
			BBDeviceOTAController controller;
			controller = BBDeviceOTAController.getInstance(null, null);
			controller.internalFunction1(true, "Serial disconnected");
		} catch (Throwable e) {
		}
	}

}
