/*
 * Passes the stored string to onReturnReversalData on the static listener as set when run.
 */
package com.bbpos.wisepad;

final class ReversalDataCallbackTask implements Runnable {
    private final String data;
    ReversalDataCallbackTask(WisePadController controller,String str) {
        super();
        this.data = str;
    }

    public void run() {
        WisePadController.listener.onReturnReversalData(this.data);
    }
}
