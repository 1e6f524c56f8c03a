package com.bbpos.device;

import android.bluetooth.BluetoothDevice;

/**
 * The device passed in is stored but not used; run calls onAudioUnplugged without arguments.
 */
final class BluetoothConnectTask implements Runnable {
    private BBDeviceController owner;

    private final BluetoothDevice device;

    BluetoothConnectTask(BBDeviceController owner, BluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public final void run() {

        this.owner.listener.onAudioUnplugged();
    }
}
