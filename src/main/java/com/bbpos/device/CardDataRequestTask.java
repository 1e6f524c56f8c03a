package com.bbpos.device;

/**
 * Runnable that calls onRequestKeyInput on the owner's listener when run.
 */
final class CardDataRequestTask implements Runnable {
    private BBDeviceController owner;

    CardDataRequestTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Listener read at run time; a null one throws NullPointerException.
        this.owner.listener.onRequestKeyInput();
    }
}
