/*
 * Holds whether the PAN was confirmed and, when run, reports that flag through
 * onReturnPanConfirmResult on the static listener.
 */
package com.bbpos.wisepad;

final class PanConfirmResultNotifier implements Runnable {

    private final boolean panConfirmed;

    PanConfirmResultNotifier(WisePadController wisePadController, boolean panConfirmed) {
        this.panConfirmed = panConfirmed;
    }

    public final void run() {
        WisePadController.listener.onReturnPanConfirmResult(this.panConfirmed);
    }

}
