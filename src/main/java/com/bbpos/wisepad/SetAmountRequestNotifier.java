/*
 * When run, calls onRequestSetAmount on the controller's static listener; it carries no data.
 */
package com.bbpos.wisepad;

final class SetAmountRequestNotifier implements Runnable {

    SetAmountRequestNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onRequestSetAmount();
    }

}
