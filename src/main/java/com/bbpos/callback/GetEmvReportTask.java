/*
 * Requests one EMV report. In EMV mode the string goes to the controller as is. Otherwise it must
 * pass isValidInput, is padded to whole bytes, is wrapped as a DF24 TLV item, and is sent after
 * the command prefix as command 0x6C.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.wisepad.TlvParser;

import java.io.ByteArrayOutputStream;

final class GetEmvReportTask implements Runnable {
    private final String payload;
    private EmvSwipeDriver device;

    GetEmvReportTask(EmvSwipeDriver device, String data) {
        this.device = device;
        payload = data;
    }

    public final void run() {
        if (!device.ensureInitialized()) {
            return;
        }
        if (EmvSwipeDriver.emvMode) {
            EmvSwipeDriver.emvController.getEmvReport(payload);
            return;
        }
        if (!EventConverter.isValidInput(payload)) {
            // This error goes straight to the shared listener, not through device.onError as the
            // busy case does.
            EmvSwipeDriver.listener.onError(ErrorCode.INPUT_INVALID, "");
            return;
        }

        String encodedData = payload;
        // An odd length gets a leading zero, e.g. "ABC" becomes "0ABC", which is 2 bytes, and that
        // byte count is what encodeLength receives.
        if (encodedData.length() % 2 != 0) {
            encodedData = "0" + encodedData;
        }
        encodedData = "DF24" + TlvParser.encodeLength(encodedData.length() / 2) + encodedData;

        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(ProtocolConstants.commandPrefix);
        // The count is half the hex length of the whole TLV string, i.e. its byte size including
        // tag and length.
        cmdStream.write(ByteUtils.hexToBytes(encodedData), 0, encodedData.length() / 2);

        EmvSwipeDriver.responseHandler.reset();
        boolean result = EmvSwipeDriver.sendCommand(
            new CommandFrame((byte) 0x6C, cmdStream.toByteArray()));
        if (!result) {
            device.onError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
