package com.bbpos.device;

/**
 * Runnable that calls onNoDeviceDetected on the owner's listener when run.
 */
final class WaitingForDeviceTask implements Runnable {
    private BBDeviceController owner;

    WaitingForDeviceTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        this.owner.listener.onNoDeviceDetected();
    }
}
