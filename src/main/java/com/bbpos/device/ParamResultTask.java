package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ParamType;

/**
 * The status and string passed in are stored but not used; run calls onEnterStandby without
 * arguments.
 */
final class ParamResultTask implements Runnable {
    private BBDeviceController owner;

    private final ParamType status;
    private final String str;


    ParamResultTask(BBDeviceController owner, ParamType status, String str) {
        this.owner = owner;
        this.status = status;
        this.str = str;
    }

    @Override
    public final void run() {
        this.owner.listener.onEnterStandby();
    }
}
