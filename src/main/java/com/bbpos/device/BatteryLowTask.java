package com.bbpos.device;

import com.bbpos.device.BBDeviceController.AudioStateType;

/**
 * Runnable that passes the stored AudioStateType to the owner's listener through
 * onBatteryLow.
 */
final class BatteryLowTask implements Runnable {
    private BBDeviceController owner;

    private final AudioStateType callback;


    BatteryLowTask(BBDeviceController owner, AudioStateType callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The state is fixed at construction; the listener is looked up only when the task runs.
        this.owner.listener.onBatteryLow(this.callback);
    }
}
