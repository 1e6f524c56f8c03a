package com.bbpos.device;

/**
 * Runnable that calls onUsbConnected on the owner's listener when run.
 */
final class UsbConnectedTask implements Runnable {
    private BBDeviceController owner;

    UsbConnectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only notifies the listener. No connection state is kept here.
        this.owner.listener.onUsbConnected();
    }
}
