package com.bbpos.wisepad;

import java.util.ArrayList;

/**
 * Enables Bluetooth if needed, then starts an LE scan with a timeout thread.
 */
final class ScanStarter implements Runnable {
    private BluetoothManager manager;
    private final String[] nameFilter;
    private final int scanTimeout;

    ScanStarter(BluetoothManager manager, String nameFilter[], int scanTimeout) {
        this.manager = manager;
        this.nameFilter = nameFilter;
        this.scanTimeout = scanTimeout;
    }


    public final void run() {
        this.manager.scanMode = 2;
        this.manager.deviceNameFilters = this.nameFilter;
        if (!this.manager.bluetoothAdapter.isEnabled()) {
            this.manager.bluetoothAdapter.enable();

            // Busy-waits in 100 ms steps with no limit until the adapter reports enabled.
            while (!this.manager.bluetoothAdapter.isEnabled()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            }
        }

        try {
            // Pauses a further second after the adapter is enabled before scanning.
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }

        // Each scan starts with a fresh device list.
        this.manager.foundLeDevices = new ArrayList();
        this.manager.bluetoothAdapter.startLeScan(this.manager.leScanCallback);
        this.manager.scanTimeoutThread = new ScanTimeoutThread(this.manager, this.scanTimeout);
        this.manager.scanTimeoutThread.start();
    }
}
