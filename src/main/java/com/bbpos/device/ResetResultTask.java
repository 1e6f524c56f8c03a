package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the listener through onReturnControlResult when run.
 */
final class ResetResultTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;


    ResetResultTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnControlResult(
                this.flag
        );
    }
}
