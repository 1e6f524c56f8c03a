/*
 * Captures a read success flag with a Wi-Fi settings Hashtable; running it forwards both, flag
 * first, to onReturnReadWiFiSettingsResult on the listener WisePadController holds at run time.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class ReadWiFiSettingsResultNotifier implements Runnable {

    private final boolean readSuccess;
    private final Hashtable wiFiSettings;

    ReadWiFiSettingsResultNotifier(WisePadController wisePadController, boolean readSuccess, Hashtable wiFiSettings) {
        this.readSuccess = readSuccess;
        this.wiFiSettings = wiFiSettings;
    }

    public final void run() {
        WisePadController.listener.onReturnReadWiFiSettingsResult(this.readSuccess, this.wiFiSettings);
    }

}
