/*
 * Owner and table are both fixed at construction, so every run passes the same table reference to
 * the listener again.
 */
package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that hands the table to the listener through onReturnViposBatchExchangeApduResult.
 */
final class QueueTableTask implements Runnable {
    private BBDeviceController owner;

    private final Hashtable table;


    QueueTableTask(BBDeviceController owner, Hashtable table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnViposBatchExchangeApduResult(
                this.table
        );
    }
}
