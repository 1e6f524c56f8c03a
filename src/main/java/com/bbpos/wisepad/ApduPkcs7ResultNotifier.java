/*
 * Captures an APDU success flag and a response string, then on run delivers both to the static
 * listener's onReturnApduResultWithPkcs7Padding, reading the listener only at that moment.
 */
package com.bbpos.wisepad;

final class ApduPkcs7ResultNotifier implements Runnable {

    private final boolean apduSuccess;
    private final String apduResponse;

    ApduPkcs7ResultNotifier(WisePadController wisePadController, boolean apduSuccess, String apduResponse) {
        this.apduSuccess = apduSuccess;
        this.apduResponse = apduResponse;
    }

    public final void run() {
        WisePadController.listener.onReturnApduResultWithPkcs7Padding(this.apduSuccess, this.apduResponse);
    }

}
