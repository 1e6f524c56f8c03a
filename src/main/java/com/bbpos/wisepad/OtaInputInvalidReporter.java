/*
 * When run, passes true and "Input invalid" to internalFunction1 on
 * BBDeviceOTAController.getInstance(null, null), swallowing any Throwable thrown.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaInputInvalidReporter implements Runnable {

    OtaInputInvalidReporter(WisePadController wisePadController) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
        }
        catch (Throwable e) { }
    }

}
