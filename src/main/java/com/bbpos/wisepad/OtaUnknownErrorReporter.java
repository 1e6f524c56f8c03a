/*
 * When run, passes true and "Unknown" to internalFunction1 on
 * BBDeviceOTAController.getInstance(null, null), swallowing any Throwable thrown.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaUnknownErrorReporter implements Runnable {

    OtaUnknownErrorReporter(WisePadController wisePadController) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
        }
        catch (Throwable e) { }
    }

}
