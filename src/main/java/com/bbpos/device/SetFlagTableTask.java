package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that delivers a flag and a table to the listener through onReturnWriteResult when run.
 */
final class SetFlagTableTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;
    private final Hashtable table;


    SetFlagTableTask(BBDeviceController owner, boolean flag, Hashtable table) {
        this.owner = owner;
        this.flag = flag;
        this.table = table;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnWriteResult(
                this.flag,
                this.table
        );
    }
}
