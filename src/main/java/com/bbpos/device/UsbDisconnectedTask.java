package com.bbpos.device;

/**
 * Runnable that calls onUsbDisconnected on the owner's listener when run.
 */
final class UsbDisconnectedTask implements Runnable {
    private BBDeviceController owner;

    UsbDisconnectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // Only notifies the listener. No connection state is changed here.
        this.owner.listener.onUsbDisconnected();
    }
}
