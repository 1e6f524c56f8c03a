/*
 * Captures a flag and a string when built and passes both to whichever listener the owner holds
 * when run executes, so that listener must be set by then.
 */
package com.bbpos.device;

/**
 * Same shape as FlagStringCallTask but routes to onReturnEmvCardDataResult instead.
 */
final class FlagStringAltCallTask implements Runnable {
    private BBDeviceController owner;
    private final boolean flag;
    private final String val;

    FlagStringAltCallTask(BBDeviceController owner, boolean flag, String val) {
        this.owner = owner;
        this.flag = flag;
        this.val = val;
    }
    public final void run() {
        owner.listener.onReturnEmvCardDataResult(flag, val);
    }
}
