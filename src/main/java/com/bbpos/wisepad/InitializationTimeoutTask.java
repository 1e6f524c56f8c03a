/*
 * Watches an initialization on a BluetoothManager: it resends INITIALIZATION_FRAME once after 1 s,
 * then reports failure after 5 s if initializing is still true.
 */
package com.bbpos.wisepad;

final class InitializationTimeoutTask implements Runnable {
    private BluetoothManager manager;

    InitializationTimeoutTask(BluetoothManager bluetoothManager) {
        super();
        this.manager = bluetoothManager;
    }

    public void run() {
        // Interrupts are swallowed, so they only shorten a wait and the checks still run.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if (this.manager.initializing) {
            BluetoothManager.sendData(this.manager, HexUtil.hexToBytes(BluetoothManager.INITIALIZATION_FRAME));
        }
        try {
            Thread.sleep(4000);
        } catch (Exception e2) {
        }
        // At 5 s total the initialization is abandoned: connection mode goes to NONE, the listener
        // gets NotifyOnError and initTimer is cleared.
        if (this.manager.initializing) {
            BluetoothManager.log(this.manager, "[initialize] Initialization take too long. Stop");
            this.manager.controller.setConnectionMode(WisePadController.ConnectionMode.NONE);
            this.manager.notifyListener(BluetoothManager.NotifyID.NotifyOnError);
            this.manager.initTimer = null;
        }
    }
}
