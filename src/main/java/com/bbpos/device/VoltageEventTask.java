package com.bbpos.device;

import com.bbpos.device.BBDeviceController.CardDataType;

/**
 * Runnable that delivers a CardDataType and a string to the listener through onReturnNfcCardDataResult, in
 * that order.
 */
final class VoltageEventTask implements Runnable {
    private BBDeviceController owner;

    private final CardDataType voltage;
    private final String string;

    VoltageEventTask(BBDeviceController owner, CardDataType voltage, String string) {
        this.owner = owner;
        this.voltage = voltage;
        this.string = string;
    }

    @Override
    public final void run() {
        this.owner.listener.onReturnNfcCardDataResult(
                this.voltage,
                this.string
        );
    }
}
