package com.bbpos.wisepad;

/**
 * Forwards an unplug event to the registered listener.
 */
final class x implements Runnable {
    x(WisePadController controller) {}

    @Override
    public final void run()
    {
        WisePadController.h_2.onDeviceUnplugged();
    }
}
