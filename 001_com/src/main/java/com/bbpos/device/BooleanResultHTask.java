package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the owner's listener through onReturnControlResult.
 */
final class BooleanResultHTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;

    BooleanResultHTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.owner.listener.onReturnControlResult(this.flag);
    }
}
