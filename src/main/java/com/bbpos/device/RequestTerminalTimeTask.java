package com.bbpos.device;

/**
 * Runnable that calls onRequestTerminalTime on the owner's listener when run.
 */
final class RequestTerminalTimeTask implements Runnable {
    private BBDeviceController owner;

    RequestTerminalTimeTask(BBDeviceController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // Called with no arguments; the listener is looked up when the task runs.
        this.owner.listener.onRequestTerminalTime();
    }
}
