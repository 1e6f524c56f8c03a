package com.bbpos.device;

/**
 * Runnable that calls onRequestSetAmount on the owner's listener when run.
 */
final class AudioReadyTask implements Runnable {
    private BBDeviceController owner;

    AudioReadyTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onRequestSetAmount();
    }
}
