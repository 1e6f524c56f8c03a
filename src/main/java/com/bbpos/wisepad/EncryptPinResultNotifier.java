/*
 * Carries a Hashtable of PIN encryption results and, when run, passes it unchanged to
 * onReturnEncryptPinResult on the controller's static listener.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class EncryptPinResultNotifier implements Runnable {

    private final Hashtable encryptPinResult;

    EncryptPinResultNotifier(WisePadController wisePadController, Hashtable encryptPinResult) {
        this.encryptPinResult = encryptPinResult;
    }

    public final void run() {
        WisePadController.listener.onReturnEncryptPinResult(this.encryptPinResult);
    }

}
