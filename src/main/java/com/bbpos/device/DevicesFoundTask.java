package com.bbpos.device;

import java.util.List;

/**
 * The list passed in is stored but not used; run only calls onAudioPlugged on the listener.
 */
final class DevicesFoundTask implements Runnable {
    private BBDeviceController owner;

    private final List list;

    DevicesFoundTask(BBDeviceController owner, List list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public final void run() {

        // Listener read at run time; with none set, run throws NullPointerException.
        this.owner.listener.onAudioPlugged();
    }
}
