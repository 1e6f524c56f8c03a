/*
 * When run, invokes onScanStopped on the controller's static listener with no arguments.
 */
package com.bbpos.wisepad;

final class ScanStoppedNotifier implements Runnable {

    ScanStoppedNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onScanStopped();
    }

}
