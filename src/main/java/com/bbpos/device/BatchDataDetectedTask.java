package com.bbpos.device;

/**
 * Runnable that calls onBatchDataDetected on the owner's listener when run.
 */
final class BatchDataDetectedTask implements Runnable {
    /**
     * The listener is looked up at run time, not at construction.
     */
    private BBDeviceController owner;

    BatchDataDetectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onBatchDataDetected();
    }
}
