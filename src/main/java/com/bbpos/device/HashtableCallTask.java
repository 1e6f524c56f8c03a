package com.bbpos.device;

import java.util.Hashtable;

/**
 * Delivers a Hashtable to onReturnInfo; the same table reference is handed on.
 */
final class HashtableCallTask implements Runnable {
    private BBDeviceController owner;
    private final Hashtable val;

    HashtableCallTask(BBDeviceController owner, Hashtable val) {
        this.owner = owner;
        this.val = val;
    }
    public final void run() {
        owner.listener.onReturnInfo(val);
    }
}
