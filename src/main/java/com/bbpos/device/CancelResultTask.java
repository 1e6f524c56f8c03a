package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the owner's listener through onReturnCancelCheckCardResult when run.
 */
final class CancelResultTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;


    CancelResultTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnCancelCheckCardResult(
                this.flag
        );
    }
}
