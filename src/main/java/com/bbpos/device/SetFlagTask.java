package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the owner's listener through onReturnSetResult when run.
 */
final class SetFlagTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;

    SetFlagTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnSetResult(
                this.flag
        );
    }
}
