package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that delivers a flag and a table to the owner's listener through onReturnInjectMasterKeyResult when
 * run.
 */
final class SessionResultTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;
    private final Hashtable table;

    SessionResultTask(BBDeviceController owner, boolean flag, Hashtable table) {
        this.owner = owner;
        this.flag = flag;
        this.table = table;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnInjectMasterKeyResult(
                this.flag,
                this.table
        );
    }
}
