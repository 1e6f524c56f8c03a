package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that hands the stored table to the owner's listener through onReturnKsn.
 */
final class HashtableResultETask implements Runnable {
    private BBDeviceController owner;

    private final Hashtable table;

    HashtableResultETask(BBDeviceController owner, Hashtable table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final void run() {
        this.owner.listener.onReturnKsn(this.table);
    }
}
