package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that delivers a flag and a table to the listener through onReturnPowerOnIccResult when
 * run.
 */
final class QueueFlagTableTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;
    private final Hashtable table;


    QueueFlagTableTask(BBDeviceController owner, boolean flag, Hashtable table) {
        this.owner = owner;
        this.flag = flag;
        this.table = table;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnPowerOnIccResult(
                this.flag,
                this.table
        );
    }
}
