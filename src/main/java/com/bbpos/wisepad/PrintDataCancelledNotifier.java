/*
 * When run, calls onPrintDataCancelled on the controller's static listener; it carries no data.
 */
package com.bbpos.wisepad;

final class PrintDataCancelledNotifier implements Runnable {

    PrintDataCancelledNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onPrintDataCancelled();
    }

}
