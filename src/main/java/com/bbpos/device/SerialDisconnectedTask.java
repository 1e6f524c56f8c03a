package com.bbpos.device;

/**
 * Runnable that calls onLinkScanTimeout on the owner's listener when run.
 */
final class SerialDisconnectedTask implements Runnable {
    private BBDeviceController owner;

    SerialDisconnectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // Reported through onLinkScanTimeout; the listener is looked up when the task runs.
        this.owner.listener.onLinkScanTimeout();
    }
}
