/*
 * When run, passes true and "Device cannot support OTA" to internalFunction1 on
 * BBDeviceOTAController.getInstance(null, null), swallowing any Throwable thrown.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaUnsupportedDeviceReporter implements Runnable {

    OtaUnsupportedDeviceReporter(WisePadController wisePadController) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
        }
        catch (Throwable e) { }
    }

}
