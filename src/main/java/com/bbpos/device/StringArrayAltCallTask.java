/*
 * Holds a string array for a deferred callback; run reads owner.listener at that moment and hands
 * over the array as stored.
 */
package com.bbpos.device;

/**
 * Delivers a string array to onReturnEmvTransactionLog.
 */
final class StringArrayAltCallTask implements Runnable {
    private BBDeviceController owner;
    private final String[] val;

    StringArrayAltCallTask(BBDeviceController owner, String[] val) {
        this.owner = owner;
        this.val = val;
    }
    public final void run() {
        owner.listener.onReturnEmvTransactionLog(val);
    }
}
