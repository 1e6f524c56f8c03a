/*
 * Passes the stored success flag to onReturnCancelCheckCardResult on the static listener as set
 * when run; the controller argument is unused.
 */
package com.bbpos.wisepad;

final class CancelCheckCardCallbackTask implements Runnable {
    private final boolean success;
    CancelCheckCardCallbackTask(WisePadController controller,boolean z) {
        super();
        this.success = z;
    }

    public void run() {
        WisePadController.listener.onReturnCancelCheckCardResult(this.success);
    }
}
