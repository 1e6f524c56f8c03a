package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ResponseType;

/**
 * Runnable that delivers a ResponseType and a string to the listener through onReturnResponse, in
 * that order.
 */
final class OptionEventTask implements Runnable {
    private BBDeviceController owner;
    private final ResponseType option;
    private final String str;


    OptionEventTask(BBDeviceController owner, ResponseType parseType, String string) {
        this.owner = owner;
        this.option = parseType;
        this.str = string;
    }

    @Override
    public final void run() {

        this.owner.listener.onReturnResponse(
                this.option,
                this.str
        );
    }
}
