/*
 * Carries an amounts table and, when run, hands it unchanged to the static listener's
 * onReturnAmount callback.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class AmountNotifier implements Runnable {

    private final Hashtable amounts;

    AmountNotifier(WisePadController wisePadController, Hashtable amounts) {
        this.amounts = amounts;
    }

    public final void run() {
        WisePadController.listener.onReturnAmount(this.amounts);
    }

}
