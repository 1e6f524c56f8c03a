/*
 * Captures an APDU success flag, a response string and a status word; running it forwards all
 * three in that order to onReturnApduResult on whatever listener WisePadController holds when run
 * executes.
 */
package com.bbpos.wisepad;

final class ApduResultNotifier implements Runnable {

    private final boolean apduSuccess;
    private final String apduResponse;
    private final int statusWord;

    ApduResultNotifier(WisePadController wisePadController, boolean apduSuccess, String apduResponse, int statusWord) {
        this.apduSuccess = apduSuccess;
        this.apduResponse = apduResponse;
        this.statusWord = statusWord;
    }

    public final void run() {
        WisePadController.listener.onReturnApduResult(this.apduSuccess, this.apduResponse, this.statusWord);
    }

}
