/*
 * Runs only once the driver reports it is initialized. In EMV mode it hands the cancel to the
 * controller; otherwise it resets the response handler and sends a payload holding just the
 * command prefix, reporting a refused send as DEVICE_BUSY.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Cancels the card check (command 0x7E); in EMV mode the controller handles it.
 */
final class CancelCheckCardTask implements Runnable {
    private EmvSwipeDriver device;

    CancelCheckCardTask(EmvSwipeDriver device) {
        this.device = device;
    }

    public final void run() {
        if (!device.ensureInitialized()) {
            return;
        }
        if (EmvSwipeDriver.emvMode) {
            EmvSwipeDriver.emvController.cancelCheckCard();
            return;
        }
        EmvSwipeDriver.responseHandler.reset();

        boolean result = EmvSwipeDriver.sendCommand(
            new CommandFrame((byte) 0x7E, new byte[] {ProtocolConstants.commandPrefix}));
        if (!result) {
            device.onError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
