package com.bbpos.device;

/**
 * Runnable that passes the stored flag to the owner's listener through onReturnPowerOffIccResult when run.
 */
final class PowerResultTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;


    PowerResultTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnPowerOffIccResult(
                this.flag
        );
    }
}
