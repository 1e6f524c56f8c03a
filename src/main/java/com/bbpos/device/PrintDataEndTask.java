package com.bbpos.device;

/**
 * Runnable that calls onSessionStopped on the owner's listener when run.
 */
final class PrintDataEndTask implements Runnable {
    private BBDeviceController owner;

    PrintDataEndTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // The listener is read when the task runs, not at construction.
        this.owner.listener.onSessionStopped();
    }
}
