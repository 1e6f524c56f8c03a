/*
 * When run, invokes onDevicePlugged on the controller's static listener with no arguments.
 */
package com.bbpos.wisepad;

final class DevicePluggedNotifier implements Runnable {

    DevicePluggedNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onDevicePlugged();
    }

}
