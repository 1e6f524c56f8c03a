/*
 * Prepares and starts a Bluetooth LE scan on a background thread. It stores the name filters, sets
 * scanMode 2, and turns the adapter on and waits for it when it is off. After a one-second pause
 * it clears the found-device list, starts the scan with the manager's callback and starts a
 * ScanTimeoutThread with the given timeout in seconds.
 */
package com.bbpos.wisepad;

import java.util.ArrayList;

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

            // Waits in 100 ms steps, for at most the scan's timeout, until the adapter reports
            // enabled. An adapter still off then, or an interrupt, ends the scan as its timeout does.
            int waited = 0;
            while (!this.manager.bluetoothAdapter.isEnabled()) {
                if (waited >= this.scanTimeout * 1000) {
                    this.manager.scanTimeoutThread = new ScanTimeoutThread(this.manager, 0);
                    this.manager.scanTimeoutThread.start();
                    return;
                }
                try {
                    Thread.sleep(100L);
                    waited += 100;
                } catch (InterruptedException e) {
                    // After an interrupt, the scan still goes ahead if the adapter is found
                    // enabled at the next check.
                    waited = this.scanTimeout * 1000;
                }
            }
        }

        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
        }

        // A fresh list is set before scanning, so devices from an earlier scan are not carried
        // over.
        this.manager.foundLeDevices = new ArrayList();
        this.manager.bluetoothAdapter.startLeScan(this.manager.leScanCallback);
        this.manager.scanTimeoutThread = new ScanTimeoutThread(this.manager, this.scanTimeout);
        this.manager.scanTimeoutThread.start();
    }
}
