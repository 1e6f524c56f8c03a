package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that hands the stored table to the owner's listener through onReturnEmvReportList.
 */
final class HashtableResultCTask implements Runnable {
    private BBDeviceController owner;

    private final Hashtable table;

    HashtableResultCTask(BBDeviceController owner, Hashtable table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final void run() {
        // The listener field is read only when this runs, on whatever thread the task is posted
        // to.
        this.owner.listener.onReturnEmvReportList(this.table);
    }
}
