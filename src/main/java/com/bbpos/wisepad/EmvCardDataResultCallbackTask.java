/*
 * Passes the stored success flag and data string together to onReturnEmvCardDataResult on the
 * static listener current at run time.
 */
package com.bbpos.wisepad;

final class EmvCardDataResultCallbackTask implements Runnable {
    private final boolean success;
    private final String data;
    EmvCardDataResultCallbackTask(WisePadController controller,boolean z, String str) {
        super();
        this.success = z;
        this.data = str;
    }

    public void run() {
        WisePadController.listener.onReturnEmvCardDataResult(this.success, this.data);
    }
}
