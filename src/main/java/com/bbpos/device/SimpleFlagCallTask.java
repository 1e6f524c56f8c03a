package com.bbpos.device;

/**
 * Runs onDeviceShutdown on the listener; the stored flag is never read.
 */
final class SimpleFlagCallTask implements Runnable {
    private BBDeviceController owner;
    private final boolean flag;

    SimpleFlagCallTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }
    public final void run() {
        owner.listener.onDeviceShutdown();
    }
}
