package com.bbpos.device;

/**
 * Tells the listener the device connected, taking no arguments.
 */
final class SimpleCallTask implements Runnable {
    private BBDeviceController owner;
    SimpleCallTask(BBDeviceController owner) {
        this.owner = owner;
    }
    public final void run() {
        owner.listener.onLinkScanStopped();
    }
}
