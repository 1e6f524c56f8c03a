/*
 * Holds the controller and a string until run, which forwards the string to the listener the owner
 * holds at that time.
 */
package com.bbpos.device;

/**
 * Delivers one string to onReturnBatchData when run.
 */
final class StringCallTask implements Runnable {
    private BBDeviceController owner;
    private final String val;

    StringCallTask(BBDeviceController owner, String val) {
        this.owner = owner;
        this.val = val;
    }
    public final void run() {
        owner.listener.onReturnBatchData(val);
    }
}
