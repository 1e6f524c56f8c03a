package com.bbpos.device;

/**
 * Runnable that calls onRequestClearDisplay on the owner's listener when run.
 */
final class RequestClearDisplayTask implements Runnable {
    private BBDeviceController owner;

    RequestClearDisplayTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The listener is read at run time, so the current one is called.
        this.owner.listener.onRequestClearDisplay();
    }
}
