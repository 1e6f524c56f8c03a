package com.bbpos.device;

/**
 * Runnable that calls onSessionStarted on the owner's listener when run.
 */
final class PrintDataCancelledTask implements Runnable {
    private BBDeviceController owner;

    PrintDataCancelledTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The listener is read at run time; a null one throws NullPointerException.
        this.owner.listener.onSessionStarted();
    }
}
