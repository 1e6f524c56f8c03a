package com.bbpos.device;

import com.bbpos.device.BBDeviceController.StatusType;

/**
 * Runnable that passes the stored StatusType to the owner's listener through onRequestPinEntry.
 */
final class RequestPinEntryTask implements Runnable {
    private BBDeviceController owner;

    private final StatusType status;

    RequestPinEntryTask(BBDeviceController owner, StatusType status) {
        this.owner = owner;
        this.status = status;
    }

    @Override
    public final void run() {
        // status is passed unchanged; a null listener at run time throws NullPointerException
        // here.
        this.owner.listener.onRequestPinEntry(this.status);
    }
}
