package com.bbpos.device;

/**
 * Runnable that calls onRequestSetAmount on the owner's listener when run.
 */
final class RequestSetAmountTask implements Runnable {
    private BBDeviceController owner;

    RequestSetAmountTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The listener is read at run time; a null one throws NullPointerException.
        this.owner.listener.onRequestSetAmount();
    }
}
