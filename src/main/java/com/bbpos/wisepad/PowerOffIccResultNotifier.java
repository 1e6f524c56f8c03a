/*
 * Holds the ICC power-off success flag and, when run, reports it through onReturnPowerOffIccResult
 * on the controller's static listener.
 */
package com.bbpos.wisepad;

final class PowerOffIccResultNotifier implements Runnable {

    private final boolean powerOffSuccess;

    PowerOffIccResultNotifier(WisePadController wisePadController, boolean powerOffSuccess) {
        this.powerOffSuccess = powerOffSuccess;
    }

    public final void run() {
        WisePadController.listener.onReturnPowerOffIccResult(this.powerOffSuccess);
    }

}
