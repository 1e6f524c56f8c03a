package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ReaderStatusType;

/**
 * Runnable that passes the stored ReaderStatusType to the owner's listener through onReturnReaderStatus.
 */
final class RecordEventTask implements Runnable {
    private BBDeviceController owner;

    private final ReaderStatusType status;


    RecordEventTask(BBDeviceController owner, ReaderStatusType status) {
        this.owner = owner;
        this.status = status;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnReaderStatus(this.status);
    }
}
