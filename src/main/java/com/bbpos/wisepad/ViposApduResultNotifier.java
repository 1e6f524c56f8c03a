/*
 * Holds one Vipos APDU result string and, when run, delivers it unchanged to
 * onReturnViposExchangeApduResult on the controller's static listener.
 */
package com.bbpos.wisepad;

final class ViposApduResultNotifier implements Runnable {

    private final String viposApduResult;

    ViposApduResultNotifier(WisePadController wisePadController, String viposApduResult) {
        this.viposApduResult = viposApduResult;
    }

    public final void run() {
        WisePadController.listener.onReturnViposExchangeApduResult(this.viposApduResult);
    }

}
