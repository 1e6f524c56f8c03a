/*
 * Asks the reader to encrypt data with a given key. In EMV mode the options table goes to the
 * controller unchanged and the other fields are not used. Otherwise the key and data hex strings
 * are decoded and framed as command 0x40: the command prefix, one prefix byte, the key bytes, one
 * suffix byte, then the data bytes. A refused send is reported as DEVICE_BUSY.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EncryptPinTask implements Runnable {
    private final Hashtable options;
    private final String keyHex;
    private final String dataHex;
    private final int prefix;
    private final int suffix;
    private EmvSwipeDriver device;

    EncryptPinTask(EmvSwipeDriver device, Hashtable params, String keyDataHex, String payloadHex, int paddingL, int paddingR) {
        this.device = device;
        options = params;
        keyHex = keyDataHex;
        dataHex = payloadHex;
        prefix = paddingL;
        suffix = paddingR;
    }

    public final void run() {
        if (!device.ensureInitialized()) {
            return;
        }
        if (EmvSwipeDriver.emvMode) {
            EmvSwipeDriver.emvController.encryptPin(options);
            return;
        }
        byte[] keyData = ByteUtils.hexToBytes(keyHex);
        byte[] plainText = ByteUtils.hexToBytes(dataHex);
        EmvSwipeDriver.responseHandler.reset();
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(ProtocolConstants.commandPrefix);
        // The prefix and suffix are written as single bytes, so only their low 8 bits are sent,
        // e.g. 0x110 sends 10.
        cmdStream.write(prefix);
        cmdStream.write(keyData, 0, keyData.length);
        cmdStream.write(suffix);
        cmdStream.write(plainText, 0, plainText.length);
        boolean result = EmvSwipeDriver.sendCommand(
            new CommandFrame((byte) 0x40, cmdStream.toByteArray()));
        if (!result) {
            device.onError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
