/*
 * Passes the stored Hashtable, the caller's reference and not a copy, to onReturnDeviceInfo on the
 * static listener when run.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class DeviceInfoCallbackTask implements Runnable {
    private final Hashtable info;
    DeviceInfoCallbackTask(WisePadController controller,Hashtable hashtable) {
        super();
        this.info = hashtable;
    }

    public void run() {
        WisePadController.listener.onReturnDeviceInfo(this.info);
    }
}
