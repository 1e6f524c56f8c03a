/*
 * Passes the stored String array, the caller's own reference, to onReturnEmvTransactionLog on the
 * static listener when run.
 */
package com.bbpos.wisepad;

final class EmvTransactionLogCallbackTask implements Runnable {
    private final String[] log;
    EmvTransactionLogCallbackTask(WisePadController controller,String[] strArr) {
        super();
        this.log = strArr;
    }

    public void run() {
        WisePadController.listener.onReturnEmvTransactionLog(this.log);
    }
}
