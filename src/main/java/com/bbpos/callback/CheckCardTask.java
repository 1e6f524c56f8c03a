/*
 * Starts a card check on the reader. In EMV mode only the non-null options go into a parameter
 * table, keyed by name, for the controller's checkCard. Absent values are left out because a
 * Hashtable rejects null values. In the other mode the frame payload is the command prefix and a
 * two-byte timeout. The order ID and random number follow, each as a length byte and its
 * hex-decoded bytes. The mode, the string timeout, the key strings and the amount are used only in
 * EMV mode.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.device.BBDeviceController.CheckCardModeType;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Checks for a card: in EMV mode through a parameter table, otherwise as command 0x7A.
 */
final class CheckCardTask implements Runnable {
    private final CheckCardModeType checkCardMode;
    private final String checkCardTimeout;
    private final String orderID;
    private final String randomNumber;
    private final String encPinKey;
    private final String encDataKey;
    private final String encMacKey;
    private final String amount;

    /**
     * The int timeout feeds only the non-EMV frame; checkCardTimeout is the string passed to the
     * controller instead.
     */
    private final int timeout;
    private EmvSwipeDriver device;

    CheckCardTask(EmvSwipeDriver device, CheckCardModeType checkCardModeType, String checkCardTimeout, String orderID, String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int timeout) {
        this.device = device;
        this.checkCardMode = checkCardModeType;
        this.checkCardTimeout = checkCardTimeout;
        this.orderID = orderID;
        this.randomNumber = randomNumber;
        this.encPinKey = encPinKey;
        this.encDataKey = encDataKey;
        this.encMacKey = encMacKey;
        this.amount = amount;
        this.timeout = timeout;
    }

    public final void run() {
        if (!device.ensureInitialized()) {
            return;
        }
        if (EmvSwipeDriver.emvMode) {
            Hashtable<String, Object> params = new Hashtable<String, Object>();
            if (checkCardMode != null) {
                params.put("checkCardMode", checkCardMode);
            }
            if (checkCardTimeout != null) {
                params.put("checkCardTimeout", checkCardTimeout);
            }
            if (orderID != null) {
                params.put("orderID", orderID);
            }
            if (randomNumber != null) {
                params.put("randomNumber", randomNumber);
            }
            if (encPinKey != null) {
                params.put("encPinKey", encPinKey);
            }
            if (encDataKey != null) {
                params.put("encDataKey", encDataKey);
            }
            if (encMacKey != null) {
                params.put("encMacKey", encMacKey);
            }
            if (amount != null) {
                params.put("amount", amount);
            }
            EmvSwipeDriver.emvController.checkCard(params);
            return;
        }
        EmvSwipeDriver.responseHandler.reset();
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        cmdStream.write(ProtocolConstants.commandPrefix);
        // The timeout goes out as two bytes, high byte first; bits above 16 are dropped, e.g. 0x10203
        // sends 02 03.
        cmdStream.write(timeout >> 8);
        cmdStream.write(timeout);
        // A null value is sent as a single 0 length byte, e.g. orderID "0102" adds 02 01 02 and
        // null adds 00. The length byte keeps only the low 8 bits, so a value longer than 255
        // bytes gets a wrong count.
        if (orderID != null) {
            byte[] encoded = ByteUtils.hexToBytes(orderID);
            cmdStream.write(encoded.length);
            cmdStream.write(encoded, 0, encoded.length);
        } else {
            cmdStream.write(0);
        }
        if (randomNumber != null) {
            byte[] encoded = ByteUtils.hexToBytes(randomNumber);
            cmdStream.write(encoded.length);
            cmdStream.write(encoded, 0, encoded.length);
        } else {
            cmdStream.write(0);
        }
        boolean result = EmvSwipeDriver.sendCommand(
            new CommandFrame((byte) 0x7A, cmdStream.toByteArray()));
        if (!result) {
            device.onError(ErrorCode.DEVICE_BUSY, "");
        }
    }
}
