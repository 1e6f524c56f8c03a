/*
 * When run, passes true and "CRC error" to internalFunction1 on
 * BBDeviceOTAController.getInstance(null, null), swallowing any Throwable thrown.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaCrcErrorReporter implements Runnable {

    OtaCrcErrorReporter(WisePadController wisePadController) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
        }
        catch (Throwable e) { }
    }

}
