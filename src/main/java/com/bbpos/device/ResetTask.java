package com.bbpos.device;

/**
 * Runnable that calls onLinkScanTimeout on the owner's listener when run.
 */
final class ResetTask implements Runnable {
    private BBDeviceController owner;

    ResetTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        this.owner.listener.onLinkScanTimeout();
    }
}
