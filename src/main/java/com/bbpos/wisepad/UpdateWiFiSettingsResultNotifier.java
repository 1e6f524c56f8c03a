/*
 * Captures an update success flag with a Wi-Fi settings Hashtable; running it forwards both, flag
 * first, to onReturnUpdateWiFiSettingsResult on the listener WisePadController holds at run time.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class UpdateWiFiSettingsResultNotifier implements Runnable {

    private final boolean updateSuccess;
    private final Hashtable wiFiSettings;

    UpdateWiFiSettingsResultNotifier(WisePadController wisePadController, boolean updateSuccess, Hashtable wiFiSettings) {
        this.updateSuccess = updateSuccess;
        this.wiFiSettings = wiFiSettings;
    }

    public final void run() {
        WisePadController.listener.onReturnUpdateWiFiSettingsResult(this.updateSuccess, this.wiFiSettings);
    }

}
