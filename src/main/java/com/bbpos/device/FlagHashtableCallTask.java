package com.bbpos.device;

import java.util.Hashtable;

/**
 * Passes a boolean together with a Hashtable to onReturnApduResult; both arrive unchanged.
 */
final class FlagHashtableCallTask implements Runnable {
    private BBDeviceController owner;
    private final boolean flag;
    private final Hashtable table;

    FlagHashtableCallTask(BBDeviceController owner, boolean flag, Hashtable table) {
        this.owner = owner;
        this.flag = flag;
        this.table = table;
    }
    public final void run() {
        owner.listener.onReturnApduResult(flag, table);
    }
}
