/*
 * Passes the stored String array, not a copy, to onReturnEmvLoadLog on the static listener when
 * run.
 */
package com.bbpos.wisepad;

final class EmvLoadLogCallbackTask implements Runnable {
    private final String[] log;
    EmvLoadLogCallbackTask(WisePadController controller,String[] strArr) {
        super();
        this.log = strArr;
    }

    public void run() {
        WisePadController.listener.onReturnEmvLoadLog(this.log);
    }
}
