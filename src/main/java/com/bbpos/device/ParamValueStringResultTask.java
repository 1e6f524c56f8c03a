package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ParamType;
import com.bbpos.device.BBDeviceController.ParamValueType;

/**
 * The values passed in are stored but not used; run calls onDeviceReset without arguments.
 */
final class ParamValueStringResultTask implements Runnable {
    private BBDeviceController owner;

    private final ParamType param;
    private final ParamValueType value;
    private final String tlv;

    /**
     * param, value and tlv may be anything, null included; only owner is used, and its listener is
     * read at run time.
     */
    ParamValueStringResultTask(BBDeviceController owner, ParamType param, ParamValueType value, String tlv) {
        this.owner = owner;
        this.param = param;
        this.value = value;
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        this.owner.listener.onDeviceReset();
    }
}
