/*
 * Starts an EMV transaction on the reader. In EMV mode it collects the non-null options, the
 * converted option and reader types, and the driver's pending transaction fields. Six keys from
 * extraParams are added, and the table goes to the controller's startEmv. Otherwise it builds a
 * byte frame, using command 0x86 or 0x87. The layout depends on where the driver's initData falls
 * against three fixed thresholds and on whether terminal time bytes were given. The EMV path, and
 * every frame that includes transaction data, resets the shared pending amount, cashback and
 * currency after use.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.CardReaderType;
import com.bbpos.callback.EmvSwipeController.EmvOption;
import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.EmvOptionType;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartEmvTransactionTask implements Runnable {
  private final EmvOption startMode;
  private final CardReaderType cardReaderType;
  private final String terminalTime;
  private final String checkCardTimeout;
  private final String setAmountTimeout;
  private final String selectApplicationTimeout;
  private final String finalConfirmTimeout;
  private final String onlineProcessTimeout;
  private final String pinEntryTimeout;
  private final String orderID;
  private final String randomNumber;
  /**
   * Raw terminal time used only by the non-EMV frames; the EMV path passes the terminalTime string
   * instead.
   */
  private final byte[] terminalTimeBytes;
  private final Object enableDisplayText;
  /**
   * The five limits are sent as 16-bit big-endian values only when scaThreshold is 0 or more. A
   * negative scaThreshold leaves out all five.
   */
  private final int scaThreshold;
  private final int contactlessLimit;
  private final int cvmLimit;
  private final int floorLimitA;
  private final int floorLimitB;
  /**
   * Must be non-null in EMV mode, since containsKey is called on it without a check.
   */
  private final Hashtable extraParams;
  private EmvSwipeDriver device;

  StartEmvTransactionTask(EmvSwipeDriver device, EmvOption option, CardReaderType readerType, String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderID, String randomNumber, Object enableDisplayText, Hashtable hashtable, byte[] terminalTimeBytes, int scaThreshold, int contactlessLimit, int cvmLimit, int floorLimitA, int floorLimitB) {
    this.device = device;
    startMode = option;
    cardReaderType = readerType;
    this.terminalTime = terminalTime;
    this.checkCardTimeout = checkCardTimeout;
    this.setAmountTimeout = setAmountTimeout;
    this.selectApplicationTimeout = selectApplicationTimeout;
    this.finalConfirmTimeout = finalConfirmTimeout;
    this.onlineProcessTimeout = onlineProcessTimeout;
    this.pinEntryTimeout = pinEntryTimeout;
    this.orderID = orderID;
    this.randomNumber = randomNumber;
    this.enableDisplayText = enableDisplayText;
    extraParams = hashtable;
    this.terminalTimeBytes = terminalTimeBytes;
    this.scaThreshold = scaThreshold;
    this.contactlessLimit = contactlessLimit;
    this.cvmLimit = cvmLimit;
    this.floorLimitA = floorLimitA;
    this.floorLimitB = floorLimitB;
  }

  public final void run() {
    TransactionTypeEnum type;
    if (!device.ensureInitialized()) {
      return;
    }
    if (EmvSwipeDriver.emvMode) {
      Hashtable<String, Object> params = new Hashtable<String, Object>();
      EmvOptionType mode;
      // Conversions that return null leave the key out, because a Hashtable rejects null values.
      if ((mode = EventConverter.toEmvOption(startMode)) != null) {
        params.put("emvOption", mode);
      }
      CheckCardModeType modeType;
      if ((modeType = EventConverter.toCheckCardModeType(cardReaderType)) != null) {
        params.put("checkCardMode", modeType);
      }
      if (terminalTime != null) {
        params.put("terminalTime", terminalTime);
      }
      if (checkCardTimeout != null) {
        params.put("checkCardTimeout", checkCardTimeout);
      }
      if (setAmountTimeout != null) {
        params.put("setAmountTimeout", setAmountTimeout);
      }
      if (selectApplicationTimeout != null) {
        params.put("selectApplicationTimeout", selectApplicationTimeout);
      }
      if (finalConfirmTimeout != null) {
        params.put("finalConfirmTimeout", finalConfirmTimeout);
      }
      if (onlineProcessTimeout != null) {
        params.put("onlineProcessTimeout", onlineProcessTimeout);
      }
      if (pinEntryTimeout != null) {
        params.put("pinEntryTimeout", pinEntryTimeout);
      }
      if (orderID != null) {
        params.put("orderID", orderID);
      }
      if (randomNumber != null) {
        params.put("randomNumber", randomNumber);
      }
      if (enableDisplayText != null) {
        params.put("enableDisplayText", enableDisplayText);
      }
      // The pending transaction set on the driver is consumed here. A type that does not convert
      // is reported as INPUT_INVALID before anything is sent. Otherwise the type, currency, amount
      // and cashback are copied into the table. The shared fields are then reset to "0", "0" and
      // empty, and clearTransactionType is called.
      if (EmvSwipeDriver.transactionType != null) {
        if ((type = EventConverter.toTransactionType(EmvSwipeDriver.transactionType)) == null) {
          device.onError(ErrorCode.INPUT_INVALID, "");
          return;
        }
        params.put("transactionType", type);
        params.put("currencyCode", EmvSwipeDriver.currencyCode);
        params.put("amount", EmvSwipeDriver.amount);
        params.put("cashbackAmount", EmvSwipeDriver.cashbackAmount);
        EmvSwipeDriver.amount = "0";
        EmvSwipeDriver.cashbackAmount = "0";
        EmvSwipeDriver.clearTransactionType(null);
        EmvSwipeDriver.currencyCode = "";
      }
      // Only these six keys are copied from extraParams; any other entries are not passed to
      // startEmv.
      if (extraParams.containsKey("encOnlineMessageTags")) {
        params.put("encOnlineMessageTags", extraParams.get("encOnlineMessageTags"));
      }
      if (extraParams.containsKey("encBatchDataTags")) {
        params.put("encBatchDataTags", extraParams.get("encBatchDataTags"));
      }
      if (extraParams.containsKey("encReversalDataTags")) {
        params.put("encReversalDataTags", extraParams.get("encReversalDataTags"));
      }
      if (extraParams.containsKey("encPinKey")) {
        params.put("encPinKey", extraParams.get("encPinKey"));
      }
      if (extraParams.containsKey("encDataKey")) {
        params.put("encDataKey", extraParams.get("encDataKey"));
      }
      if (extraParams.containsKey("encMacKey")) {
        params.put("encMacKey", extraParams.get("encMacKey"));
      }
      EmvSwipeDriver.emvController.startEmv(params);
      return;
    }
    EmvSwipeDriver.responseHandler.reset();
    ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
    cmdStream.write(ProtocolConstants.commandPrefix);
    // Mode byte: 0 for START, 1 for any other option, including null. E.g. START, initData between
    // 070B61 and 070B63, 3 time bytes, no type and scaThreshold -1 gives prefix, 00, the 3 time
    // bytes, 00, sent as 0x87.
    if (startMode == EmvOption.START) {
      cmdStream.write(0);
    } else {
      cmdStream.write(1);
    }

    boolean result;
    // initData is compared with three fixed byte strings to pick a layout. Each range includes its
    // lower bound and excludes its upper one.
    if (EmvSwipeDriver.compareBytes(EmvSwipeDriver.initData, ByteUtils.hexToBytes("070963")) < 0) {
      EmvSwipeDriver.ignoreBytes(terminalTimeBytes);
      // Lowest range: the mode byte alone is sent as 0x86, and terminalTimeBytes is not added to the
      // frame.
      result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x86, cmdStream.toByteArray()));
    } else if (EmvSwipeDriver.compareBytes(EmvSwipeDriver.initData, ByteUtils.hexToBytes("070963")) >= 0 && EmvSwipeDriver.compareBytes(EmvSwipeDriver.initData, ByteUtils.hexToBytes("070B61")) < 0) {
      // Without terminal time, this range sends the same short 0x86 frame as the lowest range.
      if (terminalTimeBytes == null) {
        result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x86, cmdStream.toByteArray()));
      } else {
        // After the terminal time bytes, a 1 marker and the transaction data follow, or a single 0 when
        // no type is set; the pending amount state is then cleared.
        cmdStream.write(terminalTimeBytes, 0, terminalTimeBytes.length);
        if (EmvSwipeDriver.transactionType != null) {
          cmdStream.write(1);
          byte[] frame = EmvSwipeDriver.buildTransactionData();
          cmdStream.write(frame, 0, frame.length);
          EmvSwipeDriver.amount = "0";
          EmvSwipeDriver.cashbackAmount = "0";
          EmvSwipeDriver.clearTransactionType(null);
          EmvSwipeDriver.currencyCode = "";
          EmvSwipeDriver.ignoreFlag(false);
        } else {
          cmdStream.write(0);
        }
        // Only when terminal time is present does this range switch to command 0x87.
        result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x87, cmdStream.toByteArray()));
      }
    } else if (EmvSwipeDriver.compareBytes(EmvSwipeDriver.initData, ByteUtils.hexToBytes("070B61")) >= 0 && EmvSwipeDriver.compareBytes(EmvSwipeDriver.initData, ByteUtils.hexToBytes("070B63")) < 0) {
      // Same layout as the previous range, plus the five limits when scaThreshold is not negative.
      if (terminalTimeBytes == null) {
        EmvSwipeDriver.ignoreBytes(terminalTimeBytes);
        result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x86, cmdStream.toByteArray()));
      } else {
        cmdStream.write(terminalTimeBytes, 0, terminalTimeBytes.length);
        if (EmvSwipeDriver.transactionType != null) {
          cmdStream.write(1);
          byte[] frame = EmvSwipeDriver.buildTransactionData();
          cmdStream.write(frame, 0, frame.length);
          EmvSwipeDriver.amount = "0";
          EmvSwipeDriver.cashbackAmount = "0";
          EmvSwipeDriver.clearTransactionType(null);
          EmvSwipeDriver.currencyCode = "";
          EmvSwipeDriver.ignoreFlag(false);
        } else {
          cmdStream.write(0);
        }
        // Each limit is cut to 16 bits, e.g. 70000 (0x11170) sends 11 70.
        if (scaThreshold >= 0) {
          cmdStream.write((scaThreshold >> 8) & 0xFF);
          cmdStream.write(scaThreshold & 0xFF);
          cmdStream.write((contactlessLimit >> 8) & 0xFF);
          cmdStream.write(contactlessLimit & 0xFF);
          cmdStream.write((cvmLimit >> 8) & 0xFF);
          cmdStream.write(cvmLimit & 0xFF);
          cmdStream.write((floorLimitA >> 8) & 0xFF);
          cmdStream.write(floorLimitA & 0xFF);
          cmdStream.write((floorLimitB >> 8) & 0xFF);
          cmdStream.write(floorLimitB & 0xFF);
        }
        result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x87, cmdStream.toByteArray()));
      }
    } else if (EmvSwipeDriver.compareBytes(EmvSwipeDriver.initData, ByteUtils.hexToBytes("070B63")) < 0) {
      device.onError(ErrorCode.UNKNOWN, "");
      return;
    } else if (terminalTimeBytes == null) {
      EmvSwipeDriver.ignoreBytes(terminalTimeBytes);
      if (scaThreshold >= 0) {
        cmdStream.write((scaThreshold >> 8) & 0xFF);
        cmdStream.write(scaThreshold & 0xFF);
        cmdStream.write((contactlessLimit >> 8) & 0xFF);
        cmdStream.write(contactlessLimit & 0xFF);
        cmdStream.write((cvmLimit >> 8) & 0xFF);
        cmdStream.write(cvmLimit & 0xFF);
        cmdStream.write((floorLimitA >> 8) & 0xFF);
        cmdStream.write(floorLimitA & 0xFF);
        cmdStream.write((floorLimitB >> 8) & 0xFF);
        cmdStream.write(floorLimitB & 0xFF);
      }
      // Each value is a length byte and its bytes, e.g. orderID "0A0B" adds 02 0A 0B, and null
      // adds a single 00.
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
      result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x86, cmdStream.toByteArray()));
    } else {
      // From 070B63 on with terminal time: the time bytes and transaction marker as in the middle
      // ranges, an extra 0 byte, the optional limits, then order ID and random number, sent as
      // 0x87.
      cmdStream.write(terminalTimeBytes, 0, terminalTimeBytes.length);
      if (EmvSwipeDriver.transactionType != null) {
        cmdStream.write(1);
        byte[] frame = EmvSwipeDriver.buildTransactionData();
        cmdStream.write(frame, 0, frame.length);
        EmvSwipeDriver.amount = "0";
        EmvSwipeDriver.cashbackAmount = "0";
        EmvSwipeDriver.clearTransactionType(null);
        EmvSwipeDriver.currencyCode = "";
        EmvSwipeDriver.ignoreFlag(false);
      } else {
        cmdStream.write(0);
      }
      // This fixed 0 byte sits between the transaction data and the limits only in this layout.
      cmdStream.write(0);
      if (scaThreshold >= 0) {
        cmdStream.write((scaThreshold >> 8) & 0xFF);
        cmdStream.write(scaThreshold & 0xFF);
        cmdStream.write((contactlessLimit >> 8) & 0xFF);
        cmdStream.write(contactlessLimit & 0xFF);
        cmdStream.write((cvmLimit >> 8) & 0xFF);
        cmdStream.write(cvmLimit & 0xFF);
        cmdStream.write((floorLimitA >> 8) & 0xFF);
        cmdStream.write(floorLimitA & 0xFF);
        cmdStream.write((floorLimitB >> 8) & 0xFF);
        cmdStream.write(floorLimitB & 0xFF);
      }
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
      result = EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x87, cmdStream.toByteArray()));
    }
    // A refused send in any layout is reported as DEVICE_BUSY; the UNKNOWN branch has already
    // returned.
    if (!result) {
      device.onError(ErrorCode.DEVICE_BUSY, "");
    }
  }
}
