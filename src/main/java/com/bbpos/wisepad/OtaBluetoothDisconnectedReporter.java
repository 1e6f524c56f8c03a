/*
 * When run, passes true and the message "Bluetooth disconnected" to internalFunction1 on
 * BBDeviceOTAController.getInstance(null, null), discarding any Throwable so nothing escapes run.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaBluetoothDisconnectedReporter implements Runnable {

    OtaBluetoothDisconnectedReporter(WisePadController wisePadController) {
    }

    public final void run() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
        }
        catch (Throwable e) { }
    }

}
