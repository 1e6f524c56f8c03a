/*
 * When run, invokes onPrintDataEnd on the controller's static listener with no arguments.
 */
package com.bbpos.wisepad;

final class PrintDataEndNotifier implements Runnable {

    PrintDataEndNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onPrintDataEnd();
    }

}
