package com.bbpos.device;

/**
 * Runnable that delivers a DataType and a string to the listener through onDataTypeStringResult,
 * in that order.
 */
final class DeviceEventTask implements Runnable {
    private BBDeviceController owner;
    private final DataType command;
    private final String string;


    DeviceEventTask(BBDeviceController owner, DataType string, String str) {
        this.owner = owner;
        this.command = string;
        this.string = str;
    }

    @Override
    public final void run() {

        this.owner.listener.onDataTypeStringResult(
                this.command,
                this.string
        );
    }
}
