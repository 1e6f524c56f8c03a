/*
 * Passes the stored string to onReturnBatchData on the static listener as set when run; the
 * controller argument is unused.
 */
package com.bbpos.wisepad;

final class BatchDataCallbackTask implements Runnable {
    private final String data;
    BatchDataCallbackTask(WisePadController controller,String str) {
        super();
        this.data = str;
    }

    public void run() {
        WisePadController.listener.onReturnBatchData(this.data);
    }
}
