package com.bbpos.device;

/**
 * Runnable that calls onRequestFinalConfirm on the owner's listener when run.
 */
final class RequestFinalConfirmTask implements Runnable {
    private BBDeviceController owner;

    RequestFinalConfirmTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The listener is read when the task runs, not when it is built.
        this.owner.listener.onRequestFinalConfirm();
    }
}
