package com.bbpos.device;

/**
 * Runnable that passes the stored string to the owner's listener through onReturnEmvCardNumber.
 */
final class StringResultETask implements Runnable {
    private BBDeviceController owner;

    private final String string;

    StringResultETask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {
        // The card number string is forwarded unchanged, null included. No check is made here.
        this.owner.listener.onReturnEmvCardNumber(this.string);
    }
}
