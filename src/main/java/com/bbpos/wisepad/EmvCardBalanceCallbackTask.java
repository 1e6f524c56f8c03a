/*
 * Passes the stored success flag and balance string together to onReturnEmvCardBalance on the
 * static listener current at run time.
 */
package com.bbpos.wisepad;

final class EmvCardBalanceCallbackTask implements Runnable {
    private final boolean success;
    private final String balance;
    EmvCardBalanceCallbackTask(WisePadController controller,boolean z, String str) {
        super();
        this.success = z;
        this.balance = str;
    }

    public void run() {
        WisePadController.listener.onReturnEmvCardBalance(this.success, this.balance);
    }
}
