package com.bbpos.device;

/**
 * Runnable that calls onLinkConnected on the owner's listener when run.
 */
final class BluetoothDisconnectedTask implements Runnable {
    private BBDeviceController owner;

    BluetoothDisconnectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        this.owner.listener.onLinkConnected();
    }
}
