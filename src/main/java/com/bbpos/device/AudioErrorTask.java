package com.bbpos.device;

/**
 * Runnable that calls onSessionStopped on the owner's listener when run.
 */
final class AudioErrorTask implements Runnable {
    private BBDeviceController owner;

    AudioErrorTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        this.owner.listener.onSessionStopped();
    }
}
