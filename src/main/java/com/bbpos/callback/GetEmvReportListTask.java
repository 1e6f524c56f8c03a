package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Asks the reader for the EMV report list (command 0x6A); a refused send is reported as DEVICE_BUSY.
 */
final class GetEmvReportListTask implements Runnable {
    private EmvSwipeDriver device;

    GetEmvReportListTask(EmvSwipeDriver device) {
        this.device = device;
    }

    public final void run() {
        if (!device.ensureInitialized()) {
            return;
        }
        if (EmvSwipeDriver.emvMode) {
            // In EMV mode the controller handles the request, and no frame is built here.
            EmvSwipeDriver.emvController.getEmvReportList();
            return;
        }
        // Clears any pending response state before the new command so a stale reply is not matched
        // to it.
        EmvSwipeDriver.responseHandler.reset();
        // The request carries no arguments beyond the prefix byte.
        boolean result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x6A, new byte[] {ProtocolConstants.commandPrefix}));
        if (!result) {
            device.onError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
