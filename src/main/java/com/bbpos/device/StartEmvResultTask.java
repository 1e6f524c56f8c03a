package com.bbpos.device;

import com.bbpos.device.BBDeviceController.CardDataType;

/**
 * Runnable that passes the stored CardDataType to the owner's listener through onReturnStartEmvResult.
 */
final class StartEmvResultTask implements Runnable {
    private BBDeviceController owner;

    private final CardDataType voltage;

    StartEmvResultTask(BBDeviceController owner, CardDataType voltage) {
        this.owner = owner;
        this.voltage = voltage;
    }

    @Override
    public final void run() {
        // The field named voltage holds a CardDataType and is forwarded as stored.
        this.owner.listener.onReturnStartEmvResult(this.voltage);
    }
}
