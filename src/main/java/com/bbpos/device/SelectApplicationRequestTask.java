package com.bbpos.device;

/**
 * Runnable that calls onBatchDataDetected on the owner's listener when run.
 */
final class SelectApplicationRequestTask implements Runnable {
    private BBDeviceController owner;

    SelectApplicationRequestTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onBatchDataDetected();
    }
}
