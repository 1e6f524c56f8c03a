package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the owner's listener through onReturnSetDisplayResult.
 */
final class BooleanResultFTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;

    BooleanResultFTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // The flag is fixed at construction; the listener is read only when the task runs.
        this.owner.listener.onReturnSetDisplayResult(this.flag);
    }
}
