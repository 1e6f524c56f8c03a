package com.bbpos.device;

/**
 * The string passed in is stored but not used; run calls onPowerButtonPressed without arguments.
 */
final class StringResultJTask implements Runnable {
    private BBDeviceController owner;

    private final String string;

    StringResultJTask(BBDeviceController owner, String string) {
        this.owner = owner;
        this.string = string;
    }

    @Override
    public final void run() {
        // No argument is passed, so the stored string has no effect on this callback.
        this.owner.listener.onPowerButtonPressed();
    }
}
