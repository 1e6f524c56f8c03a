package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that hands the stored table to the owner's listener through onReturnEncryptPinResult.
 */
final class HashtableResultDTask implements Runnable {
    private BBDeviceController owner;

    private final Hashtable table;

    HashtableResultDTask(BBDeviceController owner, Hashtable table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final void run() {
        // The table goes out unchanged and uncopied, and a null table reaches the listener as
        // null.
        this.owner.listener.onReturnEncryptPinResult(this.table);
    }
}
