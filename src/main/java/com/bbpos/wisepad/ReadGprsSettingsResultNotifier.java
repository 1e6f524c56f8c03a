/*
 * Captures a read success flag with a GPRS settings Hashtable; running it forwards both, flag
 * first, to onReturnReadGprsSettingsResult on the listener WisePadController holds at run time.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class ReadGprsSettingsResultNotifier implements Runnable {

    private final boolean readSuccess;
    private final Hashtable gprsSettings;

    ReadGprsSettingsResultNotifier(WisePadController wisePadController, boolean readSuccess, Hashtable gprsSettings) {
        this.readSuccess = readSuccess;
        this.gprsSettings = gprsSettings;
    }

    public final void run() {
        WisePadController.listener.onReturnReadGprsSettingsResult(this.readSuccess, this.gprsSettings);
    }

}
