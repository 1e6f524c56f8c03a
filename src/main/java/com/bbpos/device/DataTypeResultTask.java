package com.bbpos.device;

import com.bbpos.device.BBDeviceController.DataType;

import java.util.Hashtable;

/**
 * Runnable that delivers a DataType and a table to the listener through onReturnCheckCardResult,
 * in that order.
 */
final class DataTypeResultTask implements Runnable {
    private BBDeviceController owner;

    private final DataType dataType;
    private final Hashtable table;

    DataTypeResultTask(BBDeviceController owner, DataType dataType, Hashtable table) {
        this.owner = owner;
        this.dataType = dataType;
        this.table = table;
    }

    @Override
    public final void run() {
        // The listener is looked up when run; with none set, run throws NullPointerException.
        this.owner.listener.onReturnCheckCardResult(this.dataType, this.table);
    }
}
