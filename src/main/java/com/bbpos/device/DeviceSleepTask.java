package com.bbpos.device;

import java.util.Hashtable;

/**
 * The table passed in is stored but not used; run calls onDeviceSleep without arguments.
 */
final class DeviceSleepTask implements Runnable {
    private BBDeviceController owner;

    private final Hashtable table;


    DeviceSleepTask(BBDeviceController owner, Hashtable table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final void run() {

        // Listener read at run time; with none set, run throws NullPointerException.
        this.owner.listener.onDeviceSleep();
    }
}
