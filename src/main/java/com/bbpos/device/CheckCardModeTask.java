package com.bbpos.device;

import com.bbpos.device.BBDeviceController.CheckCardModeType;

/**
 * Runnable that passes the stored CheckCardModeType to the owner's listener through
 * onWaitingForCard.
 */
final class CheckCardModeTask implements Runnable {
    private BBDeviceController owner;

    private final CheckCardModeType checkCardMode;

    CheckCardModeTask(BBDeviceController owner, CheckCardModeType checkCardMode) {
        this.owner = owner;
        this.checkCardMode = checkCardMode;
    }

    @Override
    public final void run() {
        // The listener is read when the task runs, so a listener set after posting still gets the
        // call.
        this.owner.listener.onWaitingForCard(this.checkCardMode);
    }
}
