package com.bbpos.device;

/**
 * Runnable that calls onOnlineProcessDataDetected on the owner's listener when run.
 */
final class OnlineProcessDataDetectedTask implements Runnable {
    private BBDeviceController owner;

    OnlineProcessDataDetectedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The listener is read at run time, so whichever listener is set then gets the call.
        this.owner.listener.onOnlineProcessDataDetected();
    }
}
