package com.bbpos.device;

/**
 * Runnable that calls onSessionStarted on the owner's listener when run.
 */
final class AudioStatusTask implements Runnable {
    private BBDeviceController owner;

    AudioStatusTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onSessionStarted();
    }
}
