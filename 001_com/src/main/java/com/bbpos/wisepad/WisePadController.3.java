package com.bbpos.wisepad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.device.BBDeviceController;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class WisePadController {
    protected static final byte[] magicBytes = new byte[] { (byte) 0xcc, (byte) 0x6d, (byte) 0x61, (byte) 0x1d };
    protected static byte[] prefixBytes = new byte[] { 0x43, 0x42, 0x2f, 0x4e, 0x6f, 0x50, 0x61 };
    protected static final Hashtable currencyExponents = new Hashtable();

    protected static WisePadController instance;

    static Handler mainHandler = new Handler(Looper.getMainLooper());

    // bridge
    protected static BBDeviceController bridge;
    protected static WisePadControllerListener listener;
    protected static boolean bridgeEnabled = false;

	private static AudioDeviceManager audioState;

    protected static byte commandPrefix;
    protected static boolean commandPending = false;
    protected static byte[] pendingData = null;
    static CommandQueue commandQueue;

    static BluetoothManager bluetoothManager;

	private static CipherTransform audioChannel;
    private static AudioCapture audioManager;

    private static int retryCount = 0;
	private static boolean ackReceived = false;
	private static int applicationCount = -1;

    private static boolean finished = false;
    private static String amount = "0";
    private static String cashbackAmount = "0";
    private static String currencyCode = "";
    private static TransactionType transactionType = null;
    private static CurrencyCharacter[] currencyCharacters = null;
    private static boolean cancelPending = false;

    private static ConnectionMode connectionMode;

    static byte[] dataBuffer;
    private static int[] checkCardModeSwitchTable;

    /**
     * Callback from SDK.
     */
    protected final void onReturnInjectSessionKeyResult(final boolean isSuccess, final Hashtable data) {
        // All SDK callbacks log and then post a notifier to the main looper, so listener code runs
        // on the UI thread in arrival order.
        Logger.debug("[WisePadController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new InjectSessionKeyResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnViposBatchExchangeApduResult(final Hashtable encryptedData) {
        Logger.debug("[WisePadController] [onReturnViposBatchExchangeApduResult] data : " + encryptedData);
        this.mainHandler.post(new ViposBatchApduResultNotifier(this, encryptedData));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnViposExchangeApduResult(final String apdu) {
        Logger.debug("[WisePadController] [onReturnViposExchangeApduResult] apdu : " + apdu);
        this.mainHandler.post(new ViposApduResultNotifier(this, apdu));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr, final int atrLength) {
        Logger.debug("[WisePadController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr +", atrLength : "+atrLength);
        this.mainHandler.post(new PowerOnIccResultNotifier(this, isSuccess, ksn, atr, atrLength));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnPowerOffIccResult(final boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
        this.mainHandler.post(new PowerOffIccResultNotifier(this, isSuccess));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnApduResult(final boolean isSuccess, final String apdu, final int apduLength) {
        Logger.debug("[WisePadController] [onReturnApduResult] isSuccess : " + isSuccess + ", apdu : " + apdu + ", apduLength : " + apduLength);
        this.mainHandler.post(new ApduResultNotifier(this, isSuccess, apdu, apduLength));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnApduResultWithPkcs7Padding(final boolean isSuccess, final String apdu) {
        Logger.debug("[WisePadController] [onReturnApduResultWithPkcs7Padding] isSuccess : " + isSuccess + ", apdu : " + apdu);
        this.mainHandler.post(new ApduPkcs7ResultNotifier(this, isSuccess, apdu));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnPrintResult(final PrintResult printResult) {
        Logger.debug("[WisePadController] [onReturnPrintResult] printResult : " + printResult);
        this.mainHandler.post(new PrintResultNotifier(this, printResult));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnAmount(final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnAmount] data : " + data);
        this.mainHandler.post(new AmountNotifier(this, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnUpdateGprsSettingsResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new UpdateGprsSettingsResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {
        Logger.debug("[WisePadController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
        this.mainHandler.post(new UpdateTerminalSettingResultNotifier(this, terminalSettingStatus));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnUpdateWiFiSettingsResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new UpdateWiFiSettingsResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnReadGprsSettingsResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new ReadGprsSettingsResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnReadTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus, final String value) {
        Logger.debug("[WisePadController] [onReturnReadTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus + ", value : " + value);
        this.mainHandler.post(new ReadTerminalSettingResultNotifier(this, terminalSettingStatus, value));
    }

    /**
     * Callback from SDK
     */
    protected final void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable data) {
        Logger.debug("[WisePadController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        this.mainHandler.post(new ReadWiFiSettingsResultNotifier(this, isSuccess, data));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnEnableInputAmountResult(final boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
        this.mainHandler.post(new EnableInputAmountNotifier(this, isSuccess));
    }

    /**
     * Callback from SDK.
     */
    protected final void onReturnDisableInputAmountResult(final boolean isSuccess) {
        Logger.debug("[WisePadController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
        this.mainHandler.post(new DisableInputAmountNotifier(this, isSuccess));
    }

    /**
     * Callback from SDK.
     */
    protected final void onPrintDataCancelled() {
        Logger.debug("[WisePadController] [onPrintDataCancelled]");
        this.mainHandler.post(new PrintDataCancelledNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onPrintDataEnd() {
        Logger.debug("[WisePadController] [onPrintDataEnd]");
        this.mainHandler.post(new PrintDataEndNotifier(this));
    }

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable data) {
		Logger.debug("[WisePadController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
		this.mainHandler.post(new EnhancedCompletionNotifier(this, isSuccess, data));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onRequestPanConfirm() {
		Logger.debug("[WisePadController] [onRequestPanConfirm]");
		this.mainHandler.post(new PanConfirmRequestNotifier(this));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnPanConfirmResult(final boolean value) {
		Logger.debug("[WisePadController] [onReturnPanConfirmResult]");
		this.mainHandler.post(new PanConfirmResultNotifier(this, value));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable data) {
		Logger.debug("[WisePadController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + data);
		this.mainHandler.post(new EnhancedStatusNotifier(this, isSuccess, data));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnIntegrityCheckResult(final boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
		this.mainHandler.post(new EnhancedPanNotifier(this, isSuccess));
	}

	/**
	 * Callback from SDK.
	 */
	protected final void onReturnDisableInjectMasterKey(final boolean isSuccess) {
		Logger.debug("[WisePadController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
		this.mainHandler.post(new NoOpTask(this));
	}

    /**
     * Callback from SDK.
     */
    protected final void onRequestSetAmount() {
        Logger.debug("[WisePadController] [onRequestSetAmount]");
        if (transactionType != null) {
            sendSetAmountCommand();
            return;
        }

        finished = true;
        this.mainHandler.post(new SetAmountRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestSelectApplication(final ArrayList appList) {
        Logger.debug("[WisePadController] [onRequestSelectApplication] appList : " + appList);
        // Remembers how many applications were offered, for use when the selection comes back.
        applicationCount = appList.size();
        this.mainHandler.post(new SelectApplicationRequestNotifier(this, appList));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestPinEntry(final PinEntrySource pinEntrySource) {
        Logger.debug("[WisePadController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        this.mainHandler.post(new PinEntryRequestNotifier(this, pinEntrySource));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestCheckServerConnectivity() {
        Logger.debug("[WisePadController] [onRequestCheckServerConnectivity]");
        this.mainHandler.post(new CheckServerConnectivityRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestOnlineProcess(final String tlvString) {
        Logger.debug("[WisePadController] [onRequestOnlineProcess] tlv : " + tlvString);
        this.mainHandler.post(new OnlineProcessRequestNotifier(this, tlvString));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestTerminalTime() {
        Logger.debug("[WisePadController] [onRequestTerminalTime]");
        this.mainHandler.post(new TerminalTimeRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestDisplayText(final DisplayText source) {
        Logger.debug("[WisePadController] [onRequestDisplayText] displayText : " + source);
        this.mainHandler.post(new DisplayTextRequestNotifier(this, source));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestDisplayAsterisk(final int count) {
        Logger.debug("[WisePadController] [onRequestDisplayAsterisk] numofAsterisk : " + count);
        this.mainHandler.post(new ExtendedStateNotifier(this, count));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestClearDisplay() {
        Logger.debug("[WisePadController] [onRequestClearDisplay]");
        this.mainHandler.post(new ClearDisplayRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestReferProcess(final String pan) {
        Logger.debug("[WisePadController] [onRequestReferProcess] pan : " + pan);
        this.mainHandler.post(new ReferProcessRequestNotifier(this, pan));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestAdviceProcess(final String tlvString) {
        Logger.debug("[WisePadController] [onRequestAdviceProcess] resultTable : " + tlvString);
        this.mainHandler.post(new AdviceProcessRequestNotifier(this, tlvString));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestFinalConfirm() {
        Logger.debug("[WisePadController] [onRequestFinalConfirm]");
        this.mainHandler.post(new FinalConfirmRequestNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onRequestVerifyID(final String tlvString) {
        Logger.debug("[WisePadController] [onRequestVerifyID] tlv : " + tlvString);
        this.mainHandler.post(new VerifyIdRequestNotifier(this, tlvString));
    }

    /**
     * Callback from SDK
     */
    protected final void onWaitingForCard(final WisePadController.CheckCardMode checkCardMode) {
        Logger.debug("[WisePadController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        this.mainHandler.post(new CheckCardWaitingNotifier(this, checkCardMode));
    }

    /**
     * Callback from SDK.
     */
    protected final void onWaitingReprintOrPrintNext() {
        Logger.debug("[WisePadController] [onWaitingReprintOrPrintNext]");
        this.mainHandler.post(new ReprintOrPrintNextNotifier(this));
    }

    /**
     * Callback from SDK
     */
    protected final void onRequestPrintData(final int index, final boolean isReprint) {
        Logger.debug("[WisePadController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        this.mainHandler.post(new PrintDataRequestNotifier(this, index, isReprint));
    }

    /**
     * Callback from SDK.
     */
    protected final void onBatteryLow(final WisePadController.BatteryStatus batteryStatus) {
        Logger.debug("[WisePadController] [onBatteryLow] batteryStatus : " + batteryStatus);
        this.mainHandler.post(new BatteryLowNotifier(this, batteryStatus));
    }

    /**
     * Callback from SDK.
     */
    protected static void onBTv2DeviceNotFound() {
        Logger.debug("[WisePadController] [onBTv2DeviceNotFound]");
    }

    /**
     * Callback from SDK.
     */
    private void onAudioDeviceNotFound() {
        Logger.debug("[WisePadController] [onAudioDeviceNotFound]");
        this.mainHandler.post(new AudioDeviceNotFoundNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onDevicePlugged() {
        Logger.debug("[WisePadController] [onDevicePlugged]");
        this.mainHandler.post(new DevicePluggedNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onDeviceUnplugged() {
        // Disables the bridge and stops the audio channel before notifying the listener, so that
        // later requests take the local path with no active channel.
        Logger.debug("[WisePadController] [onDeviceUnplugged]");
        bridgeEnabled = false;
        audioChannel.stop();
        this.mainHandler.post(new DeviceUnpluggedNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onSessionInitialized() {
        Logger.debug("[WisePadController] [onSessionInitialized]");
        this.mainHandler.post(new SessionInitializedNotifier(this));
    }

    /**
     * Callback from SDK.
     */
    protected final void onSessionError(final WisePadController.SessionError sessionError, final String errorMessage) {
        Logger.debug("[WisePadController] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
        // Specific session errors first post their own task. The generic session-error callback is
        // always posted afterwards, so the listener sees both.
        if (sessionError == WisePadController.SessionError.SessionError_SessionNotInitialized) {
            this.mainHandler.post(new SessionNotInitializedTask(this));
        } else if (sessionError == WisePadController.SessionError.SessionError_FirmwareNotSupported) {
            this.mainHandler.post(new FirmwareNotSupportedTask(this));
        } else if (sessionError == WisePadController.SessionError.SessionError_InvalidSession) {
            this.mainHandler.post(new InvalidSessionTask(this));
		} else if (sessionError == WisePadController.SessionError.SessionError_InvalidVendorToken) {
			try {
				this.mainHandler.post(new InvalidVendorTokenTask(this));
			} catch (Throwable ignored) {
			}
		}
        this.mainHandler.post(new SessionErrorCallbackTask(this, sessionError, errorMessage));
    }

    /**
     * Callback from SDK.
     */
    protected final void onError(final WisePadController.Error errorState, final String errorMessage) {
        Logger.debug("[WisePadController] [onError] errorState : " + errorState + ", errorMessage" + errorMessage);

        // Each matching error posts its dedicated task first. ErrorCallbackTask is then always
        // posted last, for every error.
        if (errorState == WisePadController.Error.COMM_ERROR) {
            this.mainHandler.post(new CommunicationErrorTask(this));
        }

        if (errorState == WisePadController.Error.CRC_ERROR) {
            this.mainHandler.post(new OtaCrcErrorReporter(this));
        }

        if (errorState == WisePadController.Error.DEVICE_BUSY) {
            this.mainHandler.post(new OtaDeviceBusyReporter(this));
        }

        if (errorState == WisePadController.Error.INPUT_INVALID) {
            this.mainHandler.post(new OtaInputInvalidReporter(this));
        }

        if (errorState == WisePadController.Error.UNKNOWN) {
            this.mainHandler.post(new OtaUnknownErrorReporter(this));
        }

        if (errorState == Error.CMD_NOT_AVAILABLE) {
            this.mainHandler.post(new OtaUnsupportedDeviceReporter(this));
        }

        if (errorState == Error.TIMEOUT) {
            this.mainHandler.post(new DeviceTimeoutTask(this));
        }
        this.mainHandler.post(new ErrorCallbackTask(this, errorState, errorMessage));
    }

    protected static void noOp() {

    }

    /**
     * Process-wide singleton. The context is only needed and checked on the first call. Later
     * calls only replace the listener, so the most recent caller receives all callbacks.
     */
    public static WisePadController getInstance(final Context context, final WisePadController.WisePadControllerListener listener) {
        Logger.debug("[WisePadController] [getInstance] context : " + context + ", listener : " + listener);
        if (listener == null) {
            throw new IllegalArgumentException("WisePadControllerListener cannot be null");
        }

        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }

            instance = new WisePadController(context, listener);
        } else {
            WisePadController.listener = listener;
        }
        return instance;
    }

    public void getDeviceInfo() {
        Logger.debug("[WisePadController] [getDeviceInfo]");
        // When the bridge is enabled, every request is delegated to BBDeviceController and the
        // local command path is skipped.
        if (bridgeEnabled) {
            bridge.getDeviceInfo();
            return;
        }

        // In audio mode, the request is not sent when no device is detected; the not-found
        // callback is raised instead.
        if (connectionMode == ConnectionMode.AUDIO && !audioState.isDevicePresent()) {
            onAudioDeviceNotFound();
            return;
        }

        commandQueue.clear();
        // A new request clears any earlier cancel, so its responses are not treated as cancelled.
        cancelPending = false;
        sendCommand(new CommandPacket((byte) 8, new byte[] { commandPrefix }));
    }

    /**
     * Sends the transaction information to the device.
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        boolean result;
        Logger.debug("[WisePadController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + currencyCharacters);
        if (bridgeEnabled) {
            Hashtable data = new Hashtable();
            data.put("amount", amount);
            data.put("cashbackAmount", cashbackAmount);
            data.put("currencyCode", currencyCode);
            TransactionTypeEnum transactionTypeEnum = TlvUtil.toTransactionTypeEnum(transactionType);
            if (transactionTypeEnum == null) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
            data.put("transactionType", transactionTypeEnum);
            if (currencyCharacters != null) {
                data.put("currencyCharacters", TlvUtil.toCurrencyCharacters(currencyCharacters));
            }
            return bridge.setAmount(data);
        }

        if (connectionMode == ConnectionMode.AUDIO && !audioState.isDevicePresent()) {
            onAudioDeviceNotFound();
            return true;
        }

        // An empty or null amount counts as zero, so it still passes the digit pattern and the
        // per-type checks below.
        if (amount == null || amount.equals("")) {
            amount = "0";
        }
        if (cashbackAmount == null || cashbackAmount.equals("")) {
            cashbackAmount = "0";
        }

        // Accepts a comma as the decimal separator, so "12,50" is checked and stored as "12.50".
        amount = amount.replaceAll(",", ".");
        cashbackAmount = cashbackAmount.replaceAll(",", ".");
        // Left-pads the currency code to four hex digits so it packs into exactly two bytes. For
        // example, "840" becomes "0840", which gives the bytes 0x08 0x40. The padded form is also
        // the key used for the exponent lookup below.
        while (currencyCode.length() < 4) {
            currencyCode = "0" + currencyCode;
        }
        try {
            byte[] currencyCodeBytes = HexUtil.hexToBytes(currencyCode);
            if (currencyCodeBytes.length != 2) {
                onError(Error.INPUT_INVALID, "");
                return false;
            }
        } catch (Exception e) {
            onError(Error.INPUT_INVALID, "");
            return false;
        }

        if (transactionType == null) {
            onError(Error.INPUT_INVALID, "");
            return false;
        }

        if (currencyExponents.containsKey(currencyCode)) {
            int exponent = (Integer) currencyExponents.get(currencyCode);
            if (currencyCharacters != null) {
                // When currency characters are given, there must be one to three of them.
                if (currencyCharacters.length <= 0 || currencyCharacters.length > 3) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
            }

            String regEx;
            // Caps the total digits at 12, split between the integer and fraction parts by the
            // currency exponent. With exponent 2 the pattern is \d{1,10}(\.\d{1,2})?, so "1234.56"
            // passes and "1234.567" fails. With exponent 0 no decimal point is allowed at all.
            if (exponent > 0) {
                regEx = "\\d{1," + (12 - exponent) + "}(\\.\\d{1," + exponent + "})?";
            } else {
                regEx = "\\d{1,12}";
            }
            if (!Pattern.matches(regEx, amount)) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }

            double amount2 = Double.parseDouble(amount);
            if (!Pattern.matches(regEx, cashbackAmount)) {
                onError(Error.INPUT_INVALID_FORMAT, "");
                return false;
            }

            double cashbackAmount2 = Double.parseDouble(cashbackAmount);
            // Purchase-like types need a positive amount and no cashback. CASHBACK needs a
            // positive cashback amount. Any other type skips both checks.
            if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND) {
                if (amount2 <= 0) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }

                if (cashbackAmount2 > 0) {
                    onError(Error.CASHBACK_NOT_SUPPORTED, "");
                    return false;
                }
            } else if (transactionType == TransactionType.CASHBACK) {
                if (cashbackAmount2 <= 0) {
                    onError(Error.INPUT_INVALID, "");
                    return false;
                }
            }
            // A value that parses to zero, such as "0.00", is stored as the plain string "0".
            WisePadController.amount = amount2 == 0 ? "0" : amount;
            WisePadController.cashbackAmount = cashbackAmount2 == 0 ? "0" : cashbackAmount;
            WisePadController.currencyCode = currencyCode;
            WisePadController.transactionType = transactionType;
            WisePadController.currencyCharacters = currencyCharacters;
            // finished is set by onRequestSetAmount when the device asked for an amount before one
            // was known. In that case the reply goes straight out. Otherwise command 124 starts
            // the exchange and the device asks again later.
            if (finished) {
                sendSetAmountCommand();
            } else {
                // Drops any queued commands so the new request is not delayed behind older ones.
                commandQueue.clear();
                result = sendCommand(new CommandPacket((byte) 124, new byte[]{commandPrefix}));
                if (!result) {
                    onError(Error.DEVICE_BUSY, "");
                }
            }
            return true;
        } else {
            onError(Error.INPUT_INVALID, "");
            return false;
        }
    }

    /**
     * Sending the command to cancel the transaction information to the device.
     */
    public void cancelSetAmount() {
        boolean result;
        Logger.debug("[WisePadController] [cancelSetAmount]");
        if (bridgeEnabled) {
            bridge.cancelSetAmount();
            return;
        }

        if (connectionMode == ConnectionMode.AUDIO && !audioState.isDevicePresent()) {
            onAudioDeviceNotFound();
            return;
        }

        // Clears the stored transaction so the next amount request goes back to the listener
        // instead of being answered automatically.
        finished = false;
        amount = "0";
        cashbackAmount = "0";
        currencyCode = "";
        transactionType = null;
        // Cancel uses its own fixed payload rather than commandPrefix.
        result = sendCommand(new CommandPacket((byte) 4, new byte[]{(byte) 0xf4}));
        if (!result) {
            onError(Error.DEVICE_BUSY, "");
        }
    }

    /**
     * Sending the command to check the card.
     */
    public void checkCard() {
        boolean result;
        Logger.debug("[WisePadController] [checkCard]");
        if (bridgeEnabled) {
            Hashtable data = new Hashtable();
            // Without parameters, the bridge path always checks for swipe or insert.
            data.put("checkCardMode", CheckCardModeType.SWIPE_OR_INSERT);
            bridge.checkCard(data);
            return;
        } else {
            if (connectionMode == ConnectionMode.AUDIO && !audioState.isDevicePresent()) {
                onAudioDeviceNotFound();
                return;
            }
            commandQueue.clear();
            result = sendCommand(new CommandPacket((byte) 122, new byte[]{commandPrefix}));
            if (!result) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
            return;
        }
    }

    /**
     * Sending the command to check the card.
     */
    public void checkCard(Hashtable hashtable) {
        boolean result;
        Logger.debug("[WisePadController] [checkCard] data : " + hashtable);
        if (bridgeEnabled) {
            Hashtable data = new Hashtable();
            // Only the listed keys are copied to the bridge; any other keys in the table are
            // ignored. When no mode is given, swipe or insert is used.
            if (hashtable.containsKey("checkCardMode")) {
                CheckCardMode checkCardMode;
                try {
                    // A value of the wrong type under checkCardMode is reported as invalid input
                    // instead of throwing.
                    checkCardMode = (CheckCardMode) hashtable.get("checkCardMode");
                } catch (Exception e) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                // A mode with no bridge equivalent is rejected as invalid input.
                CheckCardModeType checkCardModeType = TlvUtil.toCheckCardModeType(checkCardMode);
                if (checkCardModeType == null) {
                    onError(Error.INPUT_INVALID, "");
                    return;
                }
                data.put("checkCardMode", checkCardModeType);
            } else {
                data.put("checkCardMode", CheckCardModeType.SWIPE_OR_INSERT);
            }
            if (hashtable.containsKey("checkCardTimeout")) {
                data.put("checkCardTimeout", hashtable.get("checkCardTimeout"));
            }
            if (hashtable.containsKey("orderID")) {
                data.put("orderID", hashtable.get("orderID"));
            }
            if (hashtable.containsKey("randomNumber")) {
                data.put("randomNumber", hashtable.get("randomNumber"));
            }
            if (hashtable.containsKey("encPinKey")) {
                data.put("encPinKey", hashtable.get("encPinKey"));
            }
            if (hashtable.containsKey("encDataKey")) {
                data.put("encDataKey", hashtable.get("encDataKey"));
            }
            if (hashtable.containsKey("encMacKey")) {
                data.put("encMacKey", hashtable.get("encMacKey"));
            }
            if (hashtable.containsKey("amount")) {
                data.put("amount", hashtable.get("amount"));
            }
            if (hashtable.containsKey("data")) {
                data.put("data", hashtable.get("data"));
            }
            bridge.checkCard(data);
            return;
        } else {
            CheckCardMode checkCardMode2;
            try {
                checkCardMode2 = (CheckCardMode) hashtable.get("checkCardMode");
            } catch (Exception e2) {
                onError(Error.INPUT_INVALID, "");
                return;
            }
            if (connectionMode == ConnectionMode.AUDIO && !audioState.isDevicePresent()) {
                onAudioDeviceNotFound();
                return;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(commandPrefix);
            // Append the reader mode byte for the requested card mode
            switch (getCheckCardModeMap()[checkCardMode2.ordinal()]) {
                case 2:
                    baos.write(0x02);
                    break;
                case 3:
                    baos.write(0x01);
                    break;
            }
            // Clears queued commands before starting card detection.
            commandQueue.clear();
            result = sendCommand(new CommandPacket((byte) 122, baos.toByteArray()));
            if (!result) {
                onError(Error.DEVICE_BUSY, "");
                return;
            }
            return;
        }
    }
}
