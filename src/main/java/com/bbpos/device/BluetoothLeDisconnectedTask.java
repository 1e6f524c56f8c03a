package com.bbpos.device;

/**
 * Runnable that tells the owner's listener the Bluetooth LE link is disconnected, through
 * onLinkDisconnected.
 */
final class BluetoothLeDisconnectedTask implements Runnable {
    private BBDeviceController owner;

    BluetoothLeDisconnectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Reads owner.listener at run time, so the current listener gets the call.
        this.owner.listener.onLinkDisconnected();
    }
}
