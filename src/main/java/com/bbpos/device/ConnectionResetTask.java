package com.bbpos.device;

/**
 * The string passed in is stored but not used; run calls onPowerDown without arguments.
 */
final class ConnectionResetTask implements Runnable {
    private BBDeviceController owner;

    private final String string;

    ConnectionResetTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {

        this.owner.listener.onPowerDown();
    }
}
