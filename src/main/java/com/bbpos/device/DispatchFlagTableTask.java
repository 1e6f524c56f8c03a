package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that delivers a flag and a table to the listener through onReturnEncryptDataResult when
 * run.
 */
final class DispatchFlagTableTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;
    private final Hashtable table;

    DispatchFlagTableTask(BBDeviceController owner, boolean flag, Hashtable table) {
        this.owner = owner;
        this.flag = flag;
        this.table = table;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnEncryptDataResult(
                this.flag,
                this.table
        );
    }
}
