/*
 * Calls internalFunction1(true, "Invalid Vendor Token") on BBDeviceOTAController.getInstance(null,
 * null); nothing is caught here, so any exception reaches whoever runs the task.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class InvalidVendorTokenTask implements Runnable {

    InvalidVendorTokenTask(WisePadController wisePadController) {
        super();
    }

    public void run() {
		BBDeviceOTAController.getInstance(null, null).internalFunction1(true,
				"Invalid Vendor Token");
	}
}
