package com.bbpos.device;

/**
 * Runnable that calls onReaderClosed on the owner's listener when run.
 */
final class CommandCancelledTask implements Runnable {
    private BBDeviceController owner;

    CommandCancelledTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        this.owner.listener.onReaderClosed();
    }
}
