package com.bbpos.device;

/**
 * Runnable that passes the stored string to the owner's listener through onReturnReversalData.
 */
final class StringResultGTask implements Runnable {
    private BBDeviceController owner;

    private final String string;

    StringResultGTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {
        // The reversal data string is forwarded unchanged, null included. No check is made here.
        this.owner.listener.onReturnReversalData(this.string);
    }
}
