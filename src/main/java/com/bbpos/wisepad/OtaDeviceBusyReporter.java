/*
 * When run, passes true and "Device busy" to internalFunction1 on
 * BBDeviceOTAController.getInstance(null, null), swallowing any Throwable thrown.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaDeviceBusyReporter implements Runnable {

    OtaDeviceBusyReporter(WisePadController wisePadController) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
        }
        catch (Throwable e) { }
    }

}
