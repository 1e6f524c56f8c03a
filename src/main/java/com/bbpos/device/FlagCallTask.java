/*
 * Forwards a stored flag to the owner's listener through onReturnConfirmResult whenever run is
 * invoked as a Runnable.
 */
package com.bbpos.device;

final class FlagCallTask implements Runnable {
    private BBDeviceController owner;
    private final boolean flag;
    FlagCallTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }
    public final void run() {
        owner.listener.onReturnConfirmResult(flag);
    }
}
