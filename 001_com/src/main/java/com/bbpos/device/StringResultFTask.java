package com.bbpos.device;

/**
 * Runnable that passes the stored string to the owner's listener through onReturnEmvReport.
 */
final class StringResultFTask implements Runnable {
    private BBDeviceController owner;

    private final String string;

    StringResultFTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {
        this.owner.listener.onReturnEmvReport(this.string);
    }
}
