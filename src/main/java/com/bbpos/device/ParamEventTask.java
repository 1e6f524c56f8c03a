package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ResultType;

import java.util.Hashtable;

/**
 * Runnable that delivers a ResultType and a table to the listener through onReturnEntryResult, in
 * that order.
 */
final class ParamEventTask implements Runnable {
    private BBDeviceController owner;
    private final ResultType parameter;
    private final Hashtable table;


    ParamEventTask(BBDeviceController owner, ResultType parameter, Hashtable table) {
        this.owner = owner;
        this.parameter = parameter;
        this.table = table;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnEntryResult(
                this.parameter,
                this.table
        );
    }
}
