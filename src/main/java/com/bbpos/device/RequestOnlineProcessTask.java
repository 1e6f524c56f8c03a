package com.bbpos.device;

/**
 * Runnable that passes the stored TLV string to the owner's listener through
 * onRequestOnlineProcess.
 */
final class RequestOnlineProcessTask implements Runnable {
    private BBDeviceController owner;

    private final String tlv;

    RequestOnlineProcessTask(BBDeviceController owner, String tlv) {
        this.owner = owner;
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        // tlv goes on as the stored string, unchanged and unparsed; the listener is read at run
        // time.
        this.owner.listener.onRequestOnlineProcess(this.tlv);
    }
}
