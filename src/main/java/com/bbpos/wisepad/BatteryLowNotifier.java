/*
 * Keeps a BatteryStatus chosen at construction and reports it through onBatteryLow on the
 * controller's static listener each time run executes.
 */
package com.bbpos.wisepad;

final class BatteryLowNotifier implements Runnable {

    private final WisePadController.BatteryStatus batteryStatus;

    BatteryLowNotifier(WisePadController wisePadController, WisePadController.BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public final void run() {
        WisePadController.listener.onBatteryLow(this.batteryStatus);
    }

}
