package com.bbpos.device;

/**
 * Runnable that passes the stored string to the owner's listener through
 * onReturnViposExchangeApduResult.
 */
final class StringResultHTask implements Runnable {
    private BBDeviceController owner;

    private final String string;

    StringResultHTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {
        // The APDU result string is forwarded unchanged, null included. No check is made here.
        this.owner.listener.onReturnViposExchangeApduResult(this.string);
    }
}
