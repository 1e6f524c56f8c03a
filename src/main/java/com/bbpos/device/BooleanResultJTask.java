package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the owner's listener through onReturnUpdateCapkResult.
 */
final class BooleanResultJTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;

    BooleanResultJTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // owner.listener is read when the task runs, not when it is built; a null listener then
        // throws NullPointerException.
        this.owner.listener.onReturnUpdateCapkResult(this.flag);
    }
}
