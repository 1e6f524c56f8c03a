package com.bbpos.device;

import android.bluetooth.BluetoothDevice;

/**
 * The device passed in is stored but not used; run tells the listener the Bluetooth LE link is
 * connected through onLinkDetected.
 */
final class BluetoothLeConnectedTask implements Runnable {
    private BBDeviceController owner;

    private final BluetoothDevice device;

    BluetoothLeConnectedTask(BBDeviceController owner, BluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public final void run() {
        // The listener in place when the task runs is the one called, not the one at construction.
        this.owner.listener.onLinkDetected();
    }
}
