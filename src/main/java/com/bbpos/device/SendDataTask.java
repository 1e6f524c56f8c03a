package com.bbpos.device;

import com.bbpos.callback.AudioDevice;

/**
 * Runs on the controller's handler for sendDataBlocking: hands the audio reader to an
 * AudioDevice with the waiter as its listener and starts its audio link with the given data.
 */
final class SendDataTask implements Runnable {
    private BBDeviceController owner;

    private final EmvSwipeEventAdapter waiter;
    private final byte[] data;

    SendDataTask(BBDeviceController owner, EmvSwipeEventAdapter waiter, byte[] data) {
        this.owner = owner;
        this.waiter = waiter;
        this.data = data;
    }

    @Override
    public final void run() {
        BBDeviceController.audioDevice = new AudioDevice(this.owner.getContext(), this.waiter);
        BBDeviceController.audioDevice.startAudioWithData(this.data);
        // The driver's link is up when the call returns (or it reported why not).
        this.waiter.done = true;
    }
}
