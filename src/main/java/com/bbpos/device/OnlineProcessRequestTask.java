package com.bbpos.device;

/**
 * Runnable that calls onOnlineProcessDataDetected on the owner's listener when run.
 */
final class OnlineProcessRequestTask implements Runnable {
    private BBDeviceController owner;

    OnlineProcessRequestTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onOnlineProcessDataDetected();
    }
}
