package com.bbpos.device;

/**
 * Runnable that calls onReaderTimeout on the owner's listener when run.
 */
final class AudioDisconnectedTask implements Runnable {
    private BBDeviceController owner;

    AudioDisconnectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        this.owner.listener.onReaderTimeout();
    }
}
