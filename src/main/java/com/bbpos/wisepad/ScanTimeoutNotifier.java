/*
 * When run, invokes onScanTimeout on the controller's static listener with no arguments.
 */
package com.bbpos.wisepad;

final class ScanTimeoutNotifier implements Runnable {

    ScanTimeoutNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onScanTimeout();
    }

}
