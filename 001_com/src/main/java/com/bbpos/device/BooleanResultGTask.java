package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the owner's listener through
 * onReturnIntegrityCheckResult.
 */
final class BooleanResultGTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;

    BooleanResultGTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.owner.listener.onReturnIntegrityCheckResult(this.flag);
    }
}
