/*
 * Captures an update success flag with a GPRS settings Hashtable; running it forwards both, flag
 * first, to onReturnUpdateGprsSettingsResult on the listener WisePadController holds at run time.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class UpdateGprsSettingsResultNotifier implements Runnable {

    private final boolean updateSuccess;
    private final Hashtable gprsSettings;

    UpdateGprsSettingsResultNotifier(WisePadController wisePadController, boolean updateSuccess, Hashtable gprsSettings) {
        this.updateSuccess = updateSuccess;
        this.gprsSettings = gprsSettings;
    }

    public final void run() {
        WisePadController.listener.onReturnUpdateGprsSettingsResult(this.updateSuccess, this.gprsSettings);
    }

}
