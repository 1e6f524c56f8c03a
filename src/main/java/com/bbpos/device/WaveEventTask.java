package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConfirmType;

/**
 * Runnable that passes the stored ConfirmType to the owner's listener through onReturnTransactionResult.
 */
final class WaveEventTask implements Runnable {
    private BBDeviceController owner;

    private final ConfirmType wave;


    WaveEventTask(BBDeviceController owner, ConfirmType wave) {
        this.owner = owner;
        this.wave = wave;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnTransactionResult(
                this.wave
        );
    }
}
