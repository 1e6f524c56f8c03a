/*
 * Passes the stored CAPK to onReturnCAPKDetail on the static listener current at run time; the
 * controller argument is unused.
 */
package com.bbpos.wisepad;

final class CapkDetailCallbackTask implements Runnable {
    private final CAPK capk;
    CapkDetailCallbackTask(WisePadController controller,CAPK capk) {
        super();
        this.capk = capk;
    }

    public void run() {
        WisePadController.listener.onReturnCAPKDetail(this.capk);
    }
}
