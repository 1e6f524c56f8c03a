/*
 * When run, calls onWaitingReprintOrPrintNext on the controller's static listener; it carries no
 * data.
 */
package com.bbpos.wisepad;

final class ReprintOrPrintNextNotifier implements Runnable {

    ReprintOrPrintNextNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onWaitingReprintOrPrintNext();
    }

}
