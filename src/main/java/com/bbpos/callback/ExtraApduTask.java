/*
 * Sends the current entry of the driver's shared extraTags list as command 0x76. Each run advances
 * extraIndex by one, so repeated runs walk the list in order. The hex entry follows a fixed header
 * and a two-byte length. Unlike the other tasks, there is no EMV-mode branch.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

import java.io.ByteArrayOutputStream;

final class ExtraApduTask implements Runnable {
    private EmvSwipeDriver device;

    ExtraApduTask(EmvSwipeDriver device) {
        this.device = device;
    }

    public final void run() {
        if (!device.ensureInitialized()) {
            return;
        }
        EmvSwipeDriver.responseHandler.reset();
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        // extraIndex must point inside extraTags here. It is advanced before the send, so a
        // refused send still moves on to the next entry.
        String chunkData = EmvSwipeDriver.extraTags[EmvSwipeDriver.extraIndex];
        EmvSwipeDriver.extraIndex++;
        byte[] encoded = ByteUtils.hexToBytes(chunkData);
        cmdStream.write(ProtocolConstants.commandPrefix);
        cmdStream.write(0x1B);
        cmdStream.write((byte) 0xFF);
        cmdStream.write(0);
        cmdStream.write(0);
        // The length goes out high byte first, e.g. 300 bytes gives 01 2C.
        cmdStream.write((encoded.length >> 8) & 0xFF);
        cmdStream.write(encoded.length & 0xFF);
        cmdStream.write(encoded, 0, encoded.length);

        boolean result = EmvSwipeDriver.sendCommand(
            new CommandFrame((byte) 0x76, cmdStream.toByteArray()));
        if (!result) {
            device.onError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
