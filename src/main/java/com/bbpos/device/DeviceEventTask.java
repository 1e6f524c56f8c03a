package com.bbpos.device;

/**
 * Runnable that passes the stored DeviceEvent to the owner's listener through onReturnCapkDetail.
 */
final class DeviceEventTask implements Runnable {
    private BBDeviceController owner;

    private final DeviceEvent event;

    DeviceEventTask(BBDeviceController owner, DeviceEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public final void run() {
        this.owner.listener.onReturnCapkDetail(this.event);
    }
}
