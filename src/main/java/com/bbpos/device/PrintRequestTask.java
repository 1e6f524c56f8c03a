package com.bbpos.device;

/**
 * Runnable that calls onRequestFinalConfirm on the owner's listener when run.
 */
final class PrintRequestTask implements Runnable {
    private BBDeviceController owner;

    PrintRequestTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.listener.onRequestFinalConfirm();
    }
}
