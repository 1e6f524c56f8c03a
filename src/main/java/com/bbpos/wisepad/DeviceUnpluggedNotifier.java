/*
 * Calls the static listener's onDeviceUnplugged when run; the controller argument is ignored.
 */
package com.bbpos.wisepad;

final class DeviceUnpluggedNotifier implements Runnable {
    DeviceUnpluggedNotifier(WisePadController controller) {}

    @Override
    public final void run()
    {
        WisePadController.listener.onDeviceUnplugged();
    }
}
