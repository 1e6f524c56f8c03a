/*
 * Loads one CA public key into the reader. In EMV mode the CapkDetail is converted and passed to
 * the controller. Otherwise the key must pass a format check, and its checksum must match the
 * computed one. Its seven fields are then packed as hex TLV items into one byte array. That array
 * goes into the driver's shared secondaryData, chunkIndex is set to 0, and sendNextChunkAlt is
 * called to send it.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.wisepad.TlvParser;

final class CapkLoadTask implements Runnable {
    private final CapkDetail capkData;
    private EmvSwipeDriver device;

    CapkLoadTask(EmvSwipeDriver device, CapkDetail data) {
        this.device = device;
        capkData = data;
    }

    public final void run() {
        if (!device.ensureInitialized()) {
            return;
        }
        if (EmvSwipeDriver.emvMode) {
            EmvSwipeDriver.emvController.updateCAPK(EventConverter.toCapk(capkData));
            return;
        }
        if (!EventConverter.isValidCapk(capkData)) {
            device.onError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
            return;
        }
        // The comparison ignores case, so a computed "ab12" matches a supplied "AB12".
        if (!EventConverter.capkChecksum(capkData).equalsIgnoreCase(capkData.checksum)) {
            device.onError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
            return;
        }

        String chunkData = "";

        String df824aValue = capkData.df824a;
        // Odd-length hex gets a leading zero so it forms whole bytes, e.g. "ABC" becomes "0ABC",
        // and the length item is then 2 bytes, not 3 or 4 characters. The same padding is applied
        // to every field below.
        if (df824aValue.length() % 2 != 0) {
            df824aValue = "0" + df824aValue;
        }
        chunkData += "DF824A" + TlvParser.encodeLength(df824aValue.length() / 2) + df824aValue;

        String df824bValue = capkData.df824b;
        if (df824bValue.length() % 2 != 0) {
            df824bValue = "0" + df824bValue;
        }
        chunkData += "DF824B" + TlvParser.encodeLength(df824bValue.length() / 2) + df824bValue;

        String indexValue = capkData.index;
        if (indexValue.length() % 2 != 0) {
            indexValue = "0" + indexValue;
        }
        // 9F22 is the EMV tag for the CA public key index.
        chunkData += "9F22" + TlvParser.encodeLength(indexValue.length() / 2) + indexValue;

        String df824dValue = capkData.df824d;
        if (df824dValue.length() % 2 != 0) {
            df824dValue = "0" + df824dValue;
        }
        chunkData += "DF824D" + TlvParser.encodeLength(df824dValue.length() / 2) + df824dValue;

        String df8250Value = capkData.df8250;
        if (df8250Value.length() % 2 != 0) {
            df8250Value = "0" + df8250Value;
        }
        chunkData += "DF8250" + TlvParser.encodeLength(df8250Value.length() / 2) + df8250Value;

        String df824eValue = capkData.df824e;
        if (df824eValue.length() % 2 != 0) {
            df824eValue = "0" + df824eValue;
        }
        chunkData += "DF824E" + TlvParser.encodeLength(df824eValue.length() / 2) + df824eValue;

        String checksumValue = capkData.checksum;
        if (checksumValue.length() % 2 != 0) {
            checksumValue = "0" + checksumValue;
        }
        // The checksum itself goes out last, and only after it has matched the computed value
        // above.
        chunkData += "DF824F" + TlvParser.encodeLength(checksumValue.length() / 2) + checksumValue;

        // Both shared fields must be set before sendNextChunkAlt runs, which is why that call
        // comes last.
        EmvSwipeDriver.secondaryData = ByteUtils.hexToBytes(chunkData);
        EmvSwipeDriver.chunkIndex = 0;
        device.sendNextChunkAlt();
    }
}
