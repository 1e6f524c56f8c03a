/*
 * When run, calls onRequestFinalConfirm on the controller's static listener; it carries no data.
 */
package com.bbpos.wisepad;

final class FinalConfirmRequestNotifier implements Runnable {

    FinalConfirmRequestNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onRequestFinalConfirm();
    }

}
