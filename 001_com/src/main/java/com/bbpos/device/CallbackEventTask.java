package com.bbpos.device;

/**
 * Runnable that passes the stored AudioStateType to the owner's listener through
 * onAudioStateChanged.
 */
final class CallbackEventTask implements Runnable {
    private BBDeviceController owner;

    private final AudioStateType callback;


    CallbackEventTask(BBDeviceController owner, AudioStateType callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        this.owner.listener.onAudioStateChanged(this.callback);
    }
}
