/*
 * Carries a flag and a string into onReturnEmvCardBalance on the owner's listener when run
 * executes; the values are fixed at construction.
 */
package com.bbpos.device;

final class FlagStringCallTask implements Runnable {
    private BBDeviceController owner;
    private final boolean flag;
    private final String val;

    FlagStringCallTask(BBDeviceController owner, boolean flag, String val) {
        this.owner = owner;
        this.flag = flag;
        this.val = val;
    }
    public final void run() {
        owner.listener.onReturnEmvCardBalance(flag, val);
    }
}
