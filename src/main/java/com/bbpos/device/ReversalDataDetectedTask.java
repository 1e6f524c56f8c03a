package com.bbpos.device;

/**
 * Runnable that calls onReversalDataDetected on the owner's listener when run.
 */
final class ReversalDataDetectedTask implements Runnable {
    private BBDeviceController owner;

    ReversalDataDetectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The listener is read from the owner when the task runs, not when it is created.
        this.owner.listener.onReversalDataDetected();
    }
}
