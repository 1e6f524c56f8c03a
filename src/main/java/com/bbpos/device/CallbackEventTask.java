package com.bbpos.device;

import com.bbpos.device.BBDeviceController.AudioStateType;

/**
 * Runnable that passes the stored AudioStateType to the owner's listener through
 * onBatteryLow.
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
        this.owner.listener.onBatteryLow(this.callback);
    }
}
