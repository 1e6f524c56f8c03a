package com.bbpos.device;

/**
 * The string passed in is stored but not used; run calls onDeviceWake without arguments.
 */
final class DeviceWakeTask implements Runnable {
    private BBDeviceController owner;

    private final String string;


    DeviceWakeTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {

        // The listener is read when run; a null one throws NullPointerException.
        this.owner.listener.onDeviceWake();
    }
}
