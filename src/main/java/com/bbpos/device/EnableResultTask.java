package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the owner's listener through onReturnEnableResult when run.
 */
final class EnableResultTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;


    EnableResultTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnEnableResult(
                this.flag
        );
    }
}
