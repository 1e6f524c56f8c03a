package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.device.BBDeviceController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

// This file holds part of the WisePadController class: command response handling, transaction
// amount encoding, data block sending, and the connection and return callbacks. Members
// declared in other parts and used here:
//   void resetState()
//   void sendCommand(CipherBlock message)
//   ConnectionMode getConnectionMode()
//   void handleBTv2Command(byte command)
//   void handleBTv4Command(byte command)
//   void onReturnEnableInputAmountResult(boolean flag)
//   void onReturnDisableInputAmountResult(boolean flag)
//   void onError(Error error, String message)
//   void onSessionError(SessionError error, String message)
//   void onBatteryLow(BatteryStatus status)
public class WisePadController {

	protected static final byte[] magicBytes = { (byte) 0xcc, (byte) 0x6d, (byte) 0x61, (byte) 0x1d};
    protected static byte[] toData = new byte[] { (byte) 0x43, (byte) 0x42, (byte) 0x2f, (byte) 0x4e, (byte) 0x6f, (byte) 0x50, (byte) 0x61 };
    /**
     * Maps a currency code string to an Integer exponent. Codes that are not listed use 2.
     */
    protected static final Hashtable currencyExponents = new Hashtable();
	protected static byte currentCipher = (byte)0x00;
	protected static boolean sendCommandPending = false;
    static Context context;
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    protected static WisePadController instance;
	private static AudioController audioChannel;
    static CommandQueue commandQueue;
	static BluetoothManager bluetoothManager;
	protected static BBDeviceController bridge;
	protected static byte[] pendingData = null;
    protected static boolean newProtocol = false;
	private static ConnectionMode connectionMode;
    private static boolean ackReceived = false;
    private static boolean finished = false;
    private static String amount = "0";
	private static String cashbackAmount = "0";
	private static String currencyCode = "";
	private static TransactionType transactionType = null;
	private static CurrencyCharacter[] currencyCharacters = null;
	protected static boolean currencyTableEnabled = false;
	protected static boolean altProtocol = false;
	static byte[] encryptionData;
	static int blockIndex = 0;
	protected static boolean requestPending = false;
    private static boolean alternateCardData = false;
    // When set, device info is handed to the OTA controller instead of the callback.
    private static boolean otaMode = false;
    protected static boolean pendingFlag = false;
    private String statusText = "";
    static byte[] updateData;
    private static int[] checkCardModeMap;

    protected final void handleResponse(ResponsePacket response) {
        // This is cleared first so every path below starts with no send outstanding. Only the
        // resend branch sets it back.
        sendCommandPending = false;
        // Once ackReceived is set, all further responses are dropped, including retries and
        // errors, so no callback fires for them.
        if (ackReceived) {
            return;
        }
        // Statuses -16 and -14 go to the resend branch at the bottom. Every other status is
        // handled here, and -12 falls through with no callback and no onResponse call.
        if (response.getStatus() != -16 && response.getStatus() != -14) {
            if (response.getStatus() == -15) {
                // The current command is not available on this connection.
                if (connectionMode == ConnectionMode.AUDIO) {
                    // A "not available" reply is acted on only if it matches the command the
                    // channel is still waiting for. A stale reply for an earlier command is
                    // ignored and does not reach onResponse.
                    if (audioChannel.getCurrentCommand() == response.getCommand()) {
                        if (response.getCommand() == 126) {
                            onReturnCancelCheckCardResult(false);
                        } else if (response.getCommand() == 92) {
                            // Command 92 reports through the enable or the disable callback
                            // depending on altProtocol. The same choice is made in every branch
                            // that handles command 92.
                            if (altProtocol) {
                                onReturnEnableInputAmountResult(false);
                            } else {
                                onReturnDisableInputAmountResult(false);
                            }
                        } else {
                            onError(Error.CMD_NOT_AVAILABLE, "");
                        }
                        audioChannel.onResponse(response);
                        return;
                    }
                } else if ((connectionMode == ConnectionMode.BLUETOOTH_2
                        || connectionMode == ConnectionMode.BLUETOOTH_4) && bluetoothManager.getCurrentCommand() == response.getCommand()) {
                    if (response.getCommand() == 126) {
                        onReturnCancelCheckCardResult(false);
                    } else if (response.getCommand() == 92) {
                        if (altProtocol) {
                            onReturnEnableInputAmountResult(false);
                        } else {
                            onReturnDisableInputAmountResult(false);
                        }
                    } else if (response.getCommand() == 80) {
                        if (getConnectionMode() == ConnectionMode.BLUETOOTH_2) {
                            handleBTv2Command(BluetoothManager.pendingCommand);
                        } else if (getConnectionMode() == ConnectionMode.BLUETOOTH_4) {
                            handleBTv4Command(BluetoothManager.pendingCommand);
                        }
                    } else {
                        onError(Error.CMD_NOT_AVAILABLE, "");
                    }
                    bluetoothManager.onResponse(response);
                    return;
                }
            } else if (response.getStatus() == -13) {
                // The timeout is reported before the channel is told of the response, so the
                // listener sees the error first.
                onError(Error.TIMEOUT, "");
                if (connectionMode == ConnectionMode.AUDIO) {
                    audioChannel.onResponse(response);
                    return;
                }
                if (connectionMode == ConnectionMode.BLUETOOTH_2
                        || connectionMode == ConnectionMode.BLUETOOTH_4) {
                    bluetoothManager.onResponse(response);
                    return;
                }
            } else if (response.getStatus() != -12) {
                // Status -11 is treated like a successful reply, so the cancel, amount and
                // update-block actions run, and a low battery warning is also raised.
                if (response.getStatus() == -11) {
                    if (response.getCommand() == 126) {
                        onReturnCancelCheckCardResult(true);
                    } else if (response.getCommand() == 92) {
                        if (altProtocol) {
                            onReturnEnableInputAmountResult(true);
                        } else {
                            onReturnDisableInputAmountResult(true);
                        }
                    } else if (response.getCommand() == 104) {
                        // A positive reply to command 104 drives the update transfer forward one
                        // block at a time.
                        sendNextUpdateBlock();
                    }
                    onBatteryLow(BatteryStatus.LOW);
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else if (response.getStatus() == -10) {
                    onBatteryLow(BatteryStatus.CRITICALLY_LOW);
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else if (response.getStatus() == -9) {
                    onError(Error.DEVICE_BUSY, "");
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else if (response.getStatus() == -8) {
                    // Statuses -8 and -7 both map to the same invalid-session error.
                    onSessionError(SessionError.SessionError_InvalidSession, "");
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else if (response.getStatus() == -7) {
                    onSessionError(SessionError.SessionError_InvalidSession, "");
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                        return;
                    }
                } else {
                    if (response.getCommand() == 126) {
                        onReturnCancelCheckCardResult(true);
                    } else if (response.getCommand() == 92) {
                        if (altProtocol) {
                            onReturnEnableInputAmountResult(true);
                        } else {
                            onReturnDisableInputAmountResult(true);
                        }
                    } else if (response.getCommand() == 104) {
                        sendNextUpdateBlock();
                    }
                    // Each handled status ends by passing the response to the channel for the
                    // current mode, so that channel can move on to its next command.
                    if (connectionMode == ConnectionMode.AUDIO) {
                        audioChannel.onResponse(response);
                        return;
                    }
                    if (connectionMode == ConnectionMode.BLUETOOTH_2
                            || connectionMode == ConnectionMode.BLUETOOTH_4) {
                        bluetoothManager.onResponse(response);
                    }
                }
            }
        } else {
            // Statuses -16 and -14 mean the same command is resent. The pending flag is set again
            // because it was cleared at the top of this method, and the retry is still
            // outstanding.
            sendCommandPending = true;
            if (connectionMode == ConnectionMode.AUDIO) {
                // The result of getCommand() is discarded here, so only resendCommand() has an
                // effect on the audio path.
                response.getCommand();
                audioChannel.resendCommand();
                return;
            }
            if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4) {
                bluetoothManager.resendCommand();
                return;
            }
        }
    }

    /**
     * Restores the defaults that sendSetAmountCommand reads. Callers must set the amount again
     * before each send.
     */
    protected static void clearAmount() {
        amount = "0";
        cashbackAmount = "0";
        transactionType = null;
        currencyCode = "";
    }

    // Encodes amount, cashback amount, currency code and transaction type as a set amount command.
    private void sendSetAmountCommand() {
        String amountText = amount;
        String cashbackText = cashbackAmount;
        String currency = currencyCode;
        TransactionType type = transactionType;
        int exponent = 2;
        if (currencyExponents.containsKey(currency)) {
            exponent = (Integer) currencyExponents.get(currency);
        }
        int dotIndex = amountText.indexOf(".");
        String amountFraction = "";
        String amountInteger;
        if (dotIndex != -1) {
            amountInteger = amountText.substring(0, dotIndex);
            amountFraction = amountText.substring(dotIndex + 1);
        } else {
            amountInteger = amountText;
        }
        // Each amount is padded to 12 decimal digits, with the integer part taking 12 - exponent
        // digits and the fraction part taking exponent digits. The 12 digits are then read as hex,
        // giving 6 BCD bytes. For example, "12.5" with exponent 2 becomes "000000001250", which is
        // the bytes 00 00 00 00 12 50.
        for (; amountInteger.length() < 12 - exponent; amountInteger = "0" + amountInteger) {}
        for (; amountFraction.length() < exponent; amountFraction = amountFraction + "0") {}
        byte[] amountBytes = HexUtil.hexToBytes(amountInteger + amountFraction);
        int cashbackDotIndex = cashbackText.indexOf(".");
        String cashbackFraction = "";
        String cashbackInteger;
        if (cashbackDotIndex != -1) {
            cashbackInteger = cashbackText.substring(0, cashbackDotIndex);
            cashbackFraction = cashbackText.substring(cashbackDotIndex + 1);
        } else {
            cashbackInteger = cashbackText;
        }
        for (; cashbackInteger.length() < 12 - exponent; cashbackInteger = "0" + cashbackInteger) {}
        for (; cashbackFraction.length() < exponent; cashbackFraction = cashbackFraction + "0") {}
        byte[] cashbackBytes = HexUtil.hexToBytes(cashbackInteger + cashbackFraction);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The currency code is a hex digit string and is written as raw bytes. An empty code adds
        // no bytes.
        byte[] currencyBytes = HexUtil.hexToBytes(currency);
        // The amount, cashback, currency and type code always go in that order. Only the final
        // type byte differs between types. A null or unlisted type writes nothing for this part.
        if (type == TransactionType.GOODS) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(4);
        } else if (type == TransactionType.SERVICES) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(8);
        } else if (type == TransactionType.CASHBACK) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(2);
        } else if (type == TransactionType.INQUIRY) {
            // An inquiry sends two 6-byte zero amounts in place of the entered ones.
            stream.write(new byte[6], 0, 6);
            stream.write(new byte[6], 0, 6);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(6);
        } else if (type == TransactionType.TRANSFER) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(16);
        } else if (type == TransactionType.PAYMENT) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(18);
        } else if (type == TransactionType.REFUND) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(20);
        } else if (type == TransactionType.VOID) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(90);
        } else if (type == TransactionType.REVERSAL) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(91);
        }
        // The currency symbol table is appended only when it is enabled and characters are set. It
        // is written as the exponent, then the character count, then each character's bytes from
        // CurrencyCharacterMap.
        if (currencyTableEnabled && currencyCharacters != null) {
            stream.write((byte) exponent);
            stream.write((byte) currencyCharacters.length);
            for (int index = 0; index < currencyCharacters.length; index++) {
                byte[] characterBytes = (byte[]) CurrencyCharacterMap.characterBytes.get(currencyCharacters[index]);
                stream.write(characterBytes, 0, characterBytes.length);
            }
        }
        sendCommand(new CommandPacket((byte) 4, stream.toByteArray()));
        // Sending resets finished and clears the amount, so a repeated send uses the defaults
        // unless the fields are set again.
        finished = false;
        clearAmount();
    }

    // Sends the next block of encryptionData; blocks are 80 bytes over Bluetooth 4, else 240.
    protected final void sendNextDataBlock() {
        int blockSize;
        if (connectionMode == ConnectionMode.BLUETOOTH_4) {
            blockSize = 80;
        } else {
            blockSize = 240;
        }
        int length;
        // The last block is shortened to whatever remains. For example, with 500 bytes and a block
        // size of 240, block index 2 starts at offset 480 and is 20 bytes long. An index past the
        // end gives a length of zero or less, and nothing is sent.
        if (blockIndex * blockSize + blockSize > encryptionData.length) {
            length = encryptionData.length - blockIndex * blockSize;
        } else {
            length = blockSize;
        }
        if (length <= 0) {
            return;
        }
        byte[] block = new byte[length];
        System.arraycopy(encryptionData, blockIndex * blockSize, block, 0, length);
        // The queue is reset before the block is sent, and the sending runs on its own thread so
        // the caller is not blocked.
        commandQueue.reset();
        new Thread(new DataBlockSendTask(this, blockSize, block, length)).start();
    }

    /**
     * Update data always uses 240-byte blocks, whatever the connection mode. The blockIndex value
     * is shared with sendNextDataBlock.
     */
    private void sendNextUpdateBlock() {
        int length;
        if (blockIndex * 240 + 240 > updateData.length) {
            length = updateData.length - blockIndex * 240;
        } else {
            length = 240;
        }
        if (length <= 0) {
            return;
        }
        byte[] block = new byte[length];
        System.arraycopy(updateData, blockIndex * 240, block, 0, length);
        new Thread(new UpdateBlockSendTask(this, block, length)).start();
    }

    protected static void queueCommand(CommandPacket packet) {
        // When ackReceived is set, new commands are silently dropped.
        if (ackReceived) {
            return;
        }
        // A different command, or a packet with status 0, cancels the command in flight on the
        // active channel before it is queued. A repeat of the current command is queued without
        // cancelling.
        if (commandQueue.getCurrentCommand() != packet.getCommand() || packet.getStatus() == 0) {
            if (connectionMode == ConnectionMode.AUDIO) {
                audioChannel.cancelCommand();
            } else if (connectionMode == ConnectionMode.BLUETOOTH_2
                    || connectionMode == ConnectionMode.BLUETOOTH_4) {
                bluetoothManager.cancelCommand();
            }
        }
        commandQueue.enqueue(packet);
    }

    // Compares two byte arrays as unsigned values; a null first array counts as smaller.
    private static int compareBytes(byte[] first, byte[] second) {
        if (first == null) {
            return -1;
        }
        for (int index = 0; index < first.length; index++) {
            if ((first[index] & 0xff) > (second[index] & 0xff)) {
                return 1;
            }
            if ((first[index] & 0xff) < (second[index] & 0xff)) {
                return -1;
            }
        }
        return 0;
    }

    protected static void onBTv2Detected() {
        Logger.debug("[WisePadController] [onBTv2Detected]");
    }

    protected final void onBTv2DeviceListRefresh(List foundDevices) {
        Logger.debug("[WisePadController] [onBTv2DeviceListRefresh] foundDevices : " + foundDevices);
        // All listener callbacks are posted to the main looper, so they run on the UI thread after
        // this method returns.
        mainHandler.post(new ScanResultsListCallbackTask(this, foundDevices));
    }

    protected final void onBTv2Connected(BluetoothDevice bluetoothDevice) {
        Logger.debug("[WisePadController] [onBTv2Connected] bluetoothDevice : " + bluetoothDevice);
        mainHandler.post(new ConnectedNotifier(this, bluetoothDevice));
    }

    protected final void onBTv2Disconnected() {
        Logger.debug("[WisePadController] [onBTv2Disconnected]");
        // The disconnect callback is posted before the state is reset, but it runs later on the
        // main thread, after newProtocol, the mode and the amount have already been cleared.
        mainHandler.post(new DisconnectedNotifier(this));
        newProtocol = false;
        connectionMode = ConnectionMode.NONE;
        clearAmount();
        resetState();
        mainHandler.post(new OtaBluetoothDisconnectedReporter(this));
    }

    protected final void onBTv2ScanTimeout() {
        Logger.debug("[WisePadController] [onBTv2ScanTimeout]");
        mainHandler.post(new ScanTimeoutNotifier(this));
    }

    protected final void onBTv4DeviceListRefresh(List foundDevices) {
        Logger.debug("[WisePadController] [onBTv4DeviceListRefresh] foundDevices : " + foundDevices);
        mainHandler.post(new ScanResultsCallbackTask(this, foundDevices));
    }

    protected final void onBTv4Connected(BluetoothDevice bluetoothDevice) {
        Logger.debug("[WisePadController] [onBTv4Connected] bluetoothDevice : " + bluetoothDevice);
        mainHandler.post(new ConnectedCallbackTask(this, bluetoothDevice));
    }

    protected final void onBTv4Disconnected() {
        Logger.debug("[WisePadController] [onBTv4Disconnected]");
        // Bluetooth 4 disconnect does the same resets as the Bluetooth 2 path.
        mainHandler.post(new DisconnectedCallbackTask(this));
        newProtocol = false;
        connectionMode = ConnectionMode.NONE;
        clearAmount();
        resetState();
        mainHandler.post(new Btv4DisconnectedReporter(this));
    }

    protected final void onBTv4ScanTimeout() {
        Logger.debug("[WisePadController] [onBTv4ScanTimeout]");
        mainHandler.post(new Btv4ScanTimeoutNotifier(this));
    }

    protected final void onSerialConnected() {
        Logger.debug("[WisePadController] [onSerialConnected]");
        mainHandler.post(new SerialConnectedNotifier(this));
    }

    protected final void onSerialDisconnected() {
        // Unlike the Bluetooth disconnects, a serial or USB disconnect leaves the connection mode,
        // protocol flag and amount unchanged.
        Logger.debug("[WisePadController] [onSerialDisconnected]");
        mainHandler.post(new SerialDisconnectedNotifier(this));
        mainHandler.post(new SerialDisconnectedReporter(this));
    }

    protected final void onUsbConnected() {
        Logger.debug("[WisePadController] [onUsbConnected]");
        mainHandler.post(new UsbConnectedNotifier(this));
    }

    protected final void onUsbDisconnected() {
        Logger.debug("[WisePadController] [onUsbDisconnected]");
        mainHandler.post(new UsbDisconnectedNotifier(this));
        mainHandler.post(new UsbDisconnectedReporter(this));
    }

    protected final void onReturnCheckCardResult(CheckCardResult cardStatus) {
        Logger.debug("[WisePadController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
        // This overload forwards with null decode data.
        onReturnCheckCardResult(cardStatus, (Hashtable) null);
    }

    protected final void onReturnCheckCardResult(CheckCardResult cardStatus, Hashtable decodeData) {
        Logger.debug("[WisePadController] [onReturnCheckCardResult] cardStatus : " + cardStatus);

        mainHandler.post(new CheckCardResultCallbackTask(this, cardStatus, decodeData));
    }

    protected final void onReturnCancelCheckCardResult(boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
        mainHandler.post(new CancelCheckCardCallbackTask(this, isSuccess));
    }

    protected final void onReturnStartEmvResult(StartEmvResult result) {
        Logger.debug("[WisePadController] [onReturnStartEmvResult] result : " + result);
        // With no KSN given, an empty string is passed through.
        onReturnStartEmvResult(result, "");
    }

    protected final void onReturnStartEmvResult(StartEmvResult result, String ksn) {
        Logger.debug("[WisePadController] [onReturnStartEmvResult] result : " + result + ", ksn : " + ksn);
        mainHandler.post(new StartEmvResultCallbackTask(this, result, ksn));
    }

    protected final void onReturnDeviceInfo(Hashtable deviceInfoTable) {
        Logger.debug("[WisePadController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
        // In OTA mode the table is handed over on the calling thread instead of being posted. The
        // table is modified by adding isNewProtocol as a string, and any failure is reported as an
        // unknown error.
        if (otaMode) {
            try {
                deviceInfoTable.put("isNewProtocol", "" + newProtocol);
                BBDeviceOTAController.getInstance(null, null).internalFunction2(deviceInfoTable);
                return;
            } catch (Throwable e) {
                onError(Error.UNKNOWN, "");
                return;
            }
        }
        mainHandler.post(new DeviceInfoCallbackTask(this, deviceInfoTable));
    }

    protected final void onReturnEmvTransactionLog(String[] transactionLogs) {
        Logger.debug("[WisePadController] [onReturnEmvTransactionLog] transactionLogs : " + transactionLogs);
        mainHandler.post(new EmvTransactionLogCallbackTask(this, transactionLogs));
    }

    protected final void onReturnEmvLoadLog(String[] loadLogs) {
        Logger.debug("[WisePadController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
        mainHandler.post(new EmvLoadLogCallbackTask(this, loadLogs));
    }

    protected final void onReturnTransactionResult(TransactionResult transResult, Hashtable data) {
        Logger.debug("[WisePadController] [onReturnTransactionResult] transResult : " + transResult);
        mainHandler.post(new TransactionResultCallbackTask(this, transResult, data));
    }

    protected final void onReturnBatchData(String tlvTable) {
        Logger.debug("[WisePadController] [onReturnBatchData]");
        mainHandler.post(new BatchDataCallbackTask(this, tlvTable));
    }

    protected final void onReturnReversalData(String tlvTable) {
        Logger.debug("[WisePadController] [onReturnReversalData]");
        mainHandler.post(new ReversalDataCallbackTask(this, tlvTable));
    }

    protected final void onReturnAmountConfirmResult(boolean isConfirmed) {
        Logger.debug("[WisePadController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
        mainHandler.post(new AmountConfirmCallbackTask(this, isConfirmed));
    }

    protected final void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable data) {
        Logger.debug("[WisePadController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult);
        mainHandler.post(new PinEntryCallbackTask(this, pinEntryResult, data));
    }

    protected final void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
        Logger.debug("[WisePadController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult);
        mainHandler.post(new PhoneNumberCallbackTask(this, phoneEntryResult, phoneNumber));
    }

    protected final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
        Logger.debug("[WisePadController] [onReturnEmvCardBalance] isSuccess : " + isSuccess);
        mainHandler.post(new EmvCardBalanceCallbackTask(this, isSuccess, tlv));
    }

    protected final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        Logger.debug("[WisePadController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess);
        // The alternateCardData flag routes the same result to the masked card number callback
        // instead of the card data callback.
        if (!alternateCardData) {
            mainHandler.post(new EmvCardDataResultCallbackTask(this, isSuccess, tlv));
            return;
        }
        mainHandler.post(new MaskedCardNumberCallbackTask(this, isSuccess, tlv));
    }

    protected final void onReturnEmvCardNumber(String cardNumber) {
        Logger.debug("[WisePadController] [onReturnEmvCardNumber]");
        mainHandler.post(new CardNumberCallbackTask(this, cardNumber));
    }

    protected final void onReturnCAPKList(List capkList) {
        Logger.debug("[WisePadController] [onReturnCAPKList] capkList : " + capkList);
        mainHandler.post(new CapkListCallbackTask(this, capkList));
    }

    protected final void onReturnCAPKDetail(CAPK capk) {
        Logger.debug("[WisePadController] [onReturnCAPKDetail] capk : " + capk);
        mainHandler.post(new CapkDetailCallbackTask(this, capk));
    }

    protected final void onReturnCAPKLocation(String location) {
        Logger.debug("[WisePadController] [onReturnCAPKLocation] location : " + location);
        mainHandler.post(new CapkLocationCallbackTask(this, location));
    }

    protected final void onReturnUpdateCAPKResult(boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
        mainHandler.post(new UpdateCapkResultCallbackTask(this, isSuccess));
    }

    protected final void onReturnEmvReportList(Hashtable data) {
        Logger.debug("[WisePadController] [onReturnEmvReportList]");
        mainHandler.post(new EmvReportListNotifier(this, data));
    }

    protected final void onReturnEmvReport(String tlv) {
        Logger.debug("[WisePadController] [onReturnEmvReport]");
        mainHandler.post(new EmvReportNotifier(this, tlv));
    }

    protected final void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {
        Logger.debug("[WisePadController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult);
        mainHandler.post(new MagStripeCardNumberNotifier(this, checkCardResult, cardNumber));
    }

    public void onReturnEncryptPinResult(Hashtable data) {
        Logger.debug("[WisePadController] [onReturnEncryptPinResult]");
        mainHandler.post(new EncryptPinResultNotifier(this, data));
    }

    protected final void onReturnEncryptDataResult(boolean isSuccess, Hashtable data) {
        Logger.debug("[WisePadController] [onReturnEncryptDataResult] isSuccess : " + isSuccess);
        mainHandler.post(new EncryptDataResultNotifier(this, isSuccess, data));
    }
}
