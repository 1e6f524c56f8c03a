package com.bbpos.device;

/**
 * Runnable that calls onRequestTerminalTime on the owner's listener when run.
 */
final class StopTask implements Runnable {
    private BBDeviceController owner;

    StopTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        this.owner.listener.onRequestTerminalTime();
    }
}
