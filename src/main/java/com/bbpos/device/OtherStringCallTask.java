/*
 * Stores the controller and a string so the callback can be deferred; run looks up owner.listener
 * and passes the string unchanged.
 */
package com.bbpos.device;

/**
 * Delivers one string to onReturnCapkLocation.
 */
final class OtherStringCallTask implements Runnable {
    private BBDeviceController owner;
    private final String val;

    OtherStringCallTask(BBDeviceController owner, String val) {
        this.owner = owner;
        this.val = val;
    }
    public final void run() {
        owner.listener.onReturnCapkLocation(val);
    }
}
