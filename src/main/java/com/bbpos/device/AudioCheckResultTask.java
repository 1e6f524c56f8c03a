package com.bbpos.device;

/**
 * The flag passed in is stored but not used; run calls onEncryptionReady without arguments.
 */
final class AudioCheckResultTask implements Runnable {
    private BBDeviceController owner;

    private final boolean flag;


    AudioCheckResultTask(BBDeviceController owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final void run() {

        this.owner.listener.onEncryptionReady();
    }
}
