/*
 * Hands true and "Session not initialized" to internalFunction1 of the OTA controller's instance
 * when run; the controller argument is not kept.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class SessionNotInitializedTask implements Runnable {
	SessionNotInitializedTask(WisePadController controller)
    {
    }

    @Override
    public final void run()
    {
        try
        {
        	BBDeviceOTAController
            .getInstance(null, null)
            .internalFunction1(true, "Session not initialized");
        }
        // failures are ignored
        catch (Throwable localThrowable) {}
    }
}
