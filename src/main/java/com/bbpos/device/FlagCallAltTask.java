/*
 * Holds the controller and a flag so the callback can run later as a Runnable; owner.listener is
 * read only inside run.
 */
package com.bbpos.device;

/**
 * Delivers one boolean to onReturnIntegrityCheckResult.
 */
final class FlagCallAltTask implements Runnable {
    private BBDeviceController owner;
    private final boolean flag;
    FlagCallAltTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }
    public final void run() {
        owner.listener.onReturnIntegrityCheckResult(flag);
    }
}
