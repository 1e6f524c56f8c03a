package com.bbpos.device;

/**
 * Delivers a string array to onReturnEmvLoadLog; the array reference itself is passed.
 */
final class StringArrayCallTask implements Runnable {
    private BBDeviceController owner;
    private final String[] val;

    StringArrayCallTask(BBDeviceController owner, String[] val) {
        this.owner = owner;
        this.val = val;
    }
    public final void run() {
        owner.listener.onReturnEmvLoadLog(val);
    }
}
