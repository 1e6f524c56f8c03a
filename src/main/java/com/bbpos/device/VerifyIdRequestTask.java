package com.bbpos.device;

/**
 * Runnable that calls onRequestClearDisplay on the owner's listener when run.
 */
final class VerifyIdRequestTask implements Runnable {
    private BBDeviceController owner;

    VerifyIdRequestTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onRequestClearDisplay();
    }
}
