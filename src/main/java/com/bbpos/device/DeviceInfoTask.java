package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that hands the stored table to the owner's listener through onReturnDeviceInfo when run.
 */
final class DeviceInfoTask implements Runnable {
    private BBDeviceController owner;

    private final Hashtable table;


    DeviceInfoTask(BBDeviceController owner, Hashtable table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnDeviceInfo(
                this.table
        );
    }
}
