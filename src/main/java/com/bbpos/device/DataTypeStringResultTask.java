package com.bbpos.device;

import com.bbpos.device.BBDeviceController.DataType;

/**
 * Runnable that delivers a DataType and a string to the listener through onReturnCheckCardMessage,
 * in that order.
 */
final class DataTypeStringResultTask implements Runnable {
    private BBDeviceController owner;
    private final DataType command;
    private final String string;


    DataTypeStringResultTask(BBDeviceController owner, DataType string, String str) {
        this.owner = owner;
        // The DataType comes in as the parameter string and is kept as command; the text, str, is
        // kept as string.
        this.command = string;
        this.string = str;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnCheckCardMessage(
                this.command,
                this.string
        );
    }
}
