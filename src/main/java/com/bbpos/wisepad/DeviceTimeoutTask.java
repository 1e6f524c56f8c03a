/*
 * Hands true and "Device timeout" to internalFunction1 of the OTA controller's instance when run;
 * the controller argument is not kept.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class DeviceTimeoutTask implements Runnable {
    DeviceTimeoutTask(WisePadController controller) {}

    @Override
    public final void run()
    {
        try
        {
        	BBDeviceOTAController
            .getInstance(null, null)
            .internalFunction1(true, "Device timeout");
        }
        // failures are ignored
        catch (Throwable localThrowable) {}
    }
}
