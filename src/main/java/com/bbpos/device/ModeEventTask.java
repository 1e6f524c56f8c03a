package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ModeEvent;

/**
 * Runnable that passes the stored ModeEvent to the owner's listener through onRequestDisplayText.
 */
final class ModeEventTask implements Runnable {
    private BBDeviceController owner;

    private final ModeEvent modeEvent;

    ModeEventTask(BBDeviceController owner, ModeEvent modeEvent) {
        this.owner = owner;
        this.modeEvent = modeEvent;
    }

    @Override
    public final void run() {
        // A null ModeEvent, such as EnumMapper gives for an unmatched name, is passed on
        // unchanged.
        this.owner.listener.onRequestDisplayText(this.modeEvent);
    }
}
