package com.bbpos.device;

/**
 * Runnable that passes the stored string to the owner's listener through onRequestVerifyId.
 */
final class DataReceivedTask implements Runnable {
    private BBDeviceController owner;

    private final String string;

    DataReceivedTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {
        this.owner.listener.onRequestVerifyId(this.string);
    }
}
