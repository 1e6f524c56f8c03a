/*
 * Passes the stored success flag to onReturnUpdateCAPKResult on the static listener current at run
 * time.
 */
package com.bbpos.wisepad;

final class UpdateCapkResultCallbackTask implements Runnable {
    private final boolean success;
    UpdateCapkResultCallbackTask(WisePadController controller,boolean z) {
        super();
        this.success = z;
    }

    public void run() {
        WisePadController.listener.onReturnUpdateCAPKResult(this.success);
    }
}
