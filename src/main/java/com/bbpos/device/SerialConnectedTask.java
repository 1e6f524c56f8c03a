/*
 * Calls onLinkScanStopped on the owner's listener each time run executes, passing no arguments.
 */
package com.bbpos.device;

final class SerialConnectedTask implements Runnable {
    private BBDeviceController owner;
    SerialConnectedTask(BBDeviceController owner) {
        this.owner = owner;
    }
    public final void run() {
        owner.listener.onLinkScanStopped();
    }
}
