package com.bbpos.device;

/**
 * Runnable that calls onWaitingForAction on the owner's listener when run.
 */
final class AmountRequestedTask implements Runnable {
    private BBDeviceController owner;

    AmountRequestedTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onWaitingForAction();
    }
}
