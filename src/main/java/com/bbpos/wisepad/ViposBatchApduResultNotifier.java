/*
 * Carries a Hashtable of batch Vipos APDU results and, when run, passes it unchanged to
 * onReturnViposBatchExchangeApduResult on whatever listener the controller holds at that moment.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class ViposBatchApduResultNotifier implements Runnable {

    private final Hashtable viposBatchApduResult;

    ViposBatchApduResultNotifier(WisePadController wisePadController, Hashtable viposBatchApduResult) {
        this.viposBatchApduResult = viposBatchApduResult;
    }

    public final void run() {
        WisePadController.listener.onReturnViposBatchExchangeApduResult(this.viposBatchApduResult);
    }

}
