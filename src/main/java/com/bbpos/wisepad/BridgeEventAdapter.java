/*
 * Relays each BBDeviceController listener callback to one WisePadController, translating device
 * enums into the controller's own enums on the way. Most callbacks that carry a device enum look
 * its ordinal up in a static int table, switch on the label found there and call the matching
 * controller method. The two CardDataType callbacks are the exception: they go through
 * BridgeEventConverter instead. A constant whose label is 0, or whose label has no case, produces
 * no call at all. The controller method chosen often differs in name from the callback, so the
 * pairing written in each method decides what the controller sees.
 */
package com.bbpos.wisepad;

import com.bbpos.device.BBDeviceController;
import com.bbpos.device.BBDeviceController.AudioStateType;
import com.bbpos.device.BBDeviceController.CardDataType;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.ConfirmType;
import com.bbpos.device.BBDeviceController.DataType;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.device.BBDeviceController.ModeEvent;
import com.bbpos.device.BBDeviceController.ReaderStatusType;
import com.bbpos.device.BBDeviceController.ResponseType;
import com.bbpos.device.BBDeviceController.ResultType;
import com.bbpos.device.BBDeviceController.StatusType;
import com.bbpos.device.DeviceEvent;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.ConnectionMode;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapter that receives every BBDeviceController.EventListener callback and forwards it to the
 * WisePadController, converting the device enums into the controller's public enums. Empty
 * overrides are callbacks the controller does not need to see. The class holds no state except the
 * controller reference and the lazily built lookup tables below.
 */
final class BridgeEventAdapter implements BBDeviceController.EventListener {
    /**
     * The single controller that every forwarded callback goes to. Only the constructor sets it,
     * so a null passed there makes each forwarding method throw NullPointerException when it
     * reaches its controller call.
     */
    private WisePadController controller;
    /**
     * One ordinal-to-label table per device enum, shared by all instances because the fields are
     * static. Each stays null until its getter first runs. After that it holds an array indexed by
     * the device enum's ordinal, whose values are the case labels used by the switch statements; 0
     * marks an unmapped constant.
     */
    private static int[] checkCardModeOrdinals;
    private static int[] displayTextOrdinals;
    private static int[] pinEntrySourceOrdinals;
    private static int[] checkCardResultOrdinals;
    private static int[] phoneEntryResultOrdinals;
    private static int[] pinEntryResultOrdinals;
    private static int[] printResultOrdinals;
    private static int[] transactionResultOrdinals;
    private static int[] batteryStatusOrdinals;
    private static int[] errorOrdinals;

    /**
     * Only stores the reference; no table is built here, so each table is filled by the first
     * callback that needs it.
     */
    protected BridgeEventAdapter(WisePadController wisePadController) {
        this.controller = wisePadController;
    }

    @Override
    public final void onAudioPlugged() {
    }

    @Override
    public final void onAudioUnplugged() {
        // Relays the unplug callback as onBTv2Connected, passing whatever the static
        // BluetoothManager.connectedDevice holds at that moment. The field is read afresh on each
        // call, so a null there reaches the controller unchanged.
        this.controller.onBTv2Connected(BluetoothManager.connectedDevice);
    }

    @Override
    public final void onLinkConnected() {
        // Relays the link-connected callback as onBTv2Disconnected, with no device argument.
        this.controller.onBTv2Disconnected();
    }

    @Override
    public final void onLinkDetected() {
        // Relays the link-detected callback as onBTv4Connected with the current static
        // BluetoothManager.connectedDevice, read at call time as in the unplug case above.
        this.controller.onBTv4Connected(BluetoothManager.connectedDevice);
    }

    @Override
    public final void onLinkDisconnected() {
    }

    @Override
    public final void onLinkScanStopped() {
        // A stopped link scan is reported to the controller as onSerialConnected, and the scan
        // timeout below as onSerialDisconnected.
        this.controller.onSerialConnected();
    }

    @Override
    public final void onLinkScanTimeout() {
        this.controller.onSerialDisconnected();
    }

    @Override
    public final void onUsbConnected() {
        this.controller.onUsbConnected();
    }

    /**
     * Runs on disconnect. It clears the static connection flag and the held object, sets the
     * connection mode to NONE and calls the static closeCommunicator() before notifying the
     * controller through onUsbDisconnected(). The USB error cases in onError(ErrorType, String)
     * repeat this same sequence, so keep the two places matching.
     */
    @Override
    public final void onUsbDisconnected() {
        WisePadController.bridgeEnabled = false;
        WisePadController.pendingData = null;
        WisePadController.setConnectionMode(ConnectionMode.NONE);
        WisePadController.closeCommunicator();
        this.controller.onUsbDisconnected();
    }

    @Override
    public final void onWaitingForCard(CheckCardModeType checkCardModeType) {
        // The table turns the device ordinal into a label from 1 to 7; for example TAP is stored
        // as 3 and reaches the controller as CheckCardMode.TAP. A constant missing from the table
        // reads 0, which matches no case, and this switch has no default, so nothing is forwarded
        // for it.
        switch (getCheckCardModeOrdinals()[checkCardModeType.ordinal()]) {
            case 1:
                this.controller.onWaitingForCard(CheckCardMode.SWIPE);
                break;
            case 2:
                this.controller.onWaitingForCard(CheckCardMode.INSERT);
                break;
            case 3:
                this.controller.onWaitingForCard(CheckCardMode.TAP);
                break;
            case 4:
                this.controller.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
                break;
            case 5:
                this.controller.onWaitingForCard(CheckCardMode.SWIPE_OR_TAP);
                break;
            case 6:
                this.controller.onWaitingForCard(CheckCardMode.INSERT_OR_TAP);
                break;
            case 7:
                this.controller.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
                break;
        }
    }

    @Override
    public final void onWaitingForAction() {
        // Forwarded as onWaitingReprintOrPrintNext, with no argument.
        this.controller.onWaitingReprintOrPrintNext();
    }

    @Override
    public final void onBatchDataDetected() {
    }

    @Override
    public final void onOnlineProcessDataDetected() {
    }

    @Override
    public final void onReversalDataDetected() {
    }

    @Override
    public final void onRequestClearDisplay() {
        this.controller.onRequestClearDisplay();
    }

    @Override
    public final void onRequestValue(int index) {
        // The index is passed through unchanged as the sole argument of onRequestDisplayAsterisk;
        // no range check is made here.
        this.controller.onRequestDisplayAsterisk(index);
    }

    @Override
    public final void onRequestDisplayText(ModeEvent modeEvent) {
        // Labels 1 (AMOUNT) and 8 (ENTER_AMOUNT) are filled in the table but have no case here, so
        // those two requests fall to default and the controller is not called. Every other label
        // goes to onRequestDisplayText, except label 9 below.
        switch (getDisplayTextOrdinals()[modeEvent.ordinal()]) {
            case 2:
                this.controller.onRequestDisplayText(DisplayText.AMOUNT_OK_OR_NOT);
                return;
            case 3:
                this.controller.onRequestDisplayText(DisplayText.APPROVED);
                return;
            case 4:
                this.controller.onRequestDisplayText(DisplayText.CALL_YOUR_BANK);
                return;
            case 5:
                this.controller.onRequestDisplayText(DisplayText.CANCEL_OR_ENTER);
                return;
            case 6:
                this.controller.onRequestDisplayText(DisplayText.CARD_ERROR);
                return;
            case 7:
                this.controller.onRequestDisplayText(DisplayText.DECLINED);
                return;
            // ENTER_PIN (label 9) is not shown as text. It becomes a PIN entry request with source
            // KEYPAD, the same call onRequestPinEntry makes for StatusType.KEYPAD.
            case 9:
                this.controller.onRequestPinEntry(PinEntrySource.KEYPAD);
                return;
            case 10:
                this.controller.onRequestDisplayText(DisplayText.INCORRECT_PIN);
                return;
            case 11:
                this.controller.onRequestDisplayText(DisplayText.INSERT_CARD);
                return;
            case 12:
                this.controller.onRequestDisplayText(DisplayText.NOT_ACCEPTED);
                return;
            case 13:
                this.controller.onRequestDisplayText(DisplayText.PIN_OK);
                return;
            case 14:
                this.controller.onRequestDisplayText(DisplayText.PLEASE_WAIT);
                return;
            case 15:
                this.controller.onRequestDisplayText(DisplayText.PROCESSING_ERROR);
                return;
            case 16:
                this.controller.onRequestDisplayText(DisplayText.REMOVE_CARD);
                return;
            case 17:
                this.controller.onRequestDisplayText(DisplayText.USE_CHIP_READER);
                return;
            case 18:
                this.controller.onRequestDisplayText(DisplayText.USE_MAG_STRIPE);
                return;
            case 19:
                this.controller.onRequestDisplayText(DisplayText.TRY_AGAIN);
                return;
            case 20:
                this.controller.onRequestDisplayText(DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
                return;
            case 21:
                this.controller.onRequestDisplayText(DisplayText.TRANSACTION_TERMINATED);
                return;
            case 22:
                this.controller.onRequestDisplayText(DisplayText.TRY_ANOTHER_INTERFACE);
                return;
            case 23:
                this.controller.onRequestDisplayText(DisplayText.ONLINE_REQUIRED);
                return;
            case 24:
                this.controller.onRequestDisplayText(DisplayText.PROCESSING);
                return;
            case 25:
                this.controller.onRequestDisplayText(DisplayText.WELCOME);
                return;
            case 26:
                this.controller.onRequestDisplayText(DisplayText.PRESENT_ONLY_ONE_CARD);
                return;
            case 27:
                this.controller.onRequestDisplayText(DisplayText.CAPK_LOADING_FAILED);
                return;
            case 28:
                this.controller.onRequestDisplayText(DisplayText.LAST_PIN_TRY);
                return;
            case 29:
                this.controller.onRequestDisplayText(DisplayText.INSERT_OR_TAP_CARD);
                return;
            case 30:
                this.controller.onRequestDisplayText(DisplayText.SELECT_ACCOUNT);
                return;
            case 31:
                this.controller.onRequestDisplayText(DisplayText.APPROVED_PLEASE_SIGN);
                return;
            case 32:
                this.controller.onRequestDisplayText(DisplayText.TAP_CARD_AGAIN);
                return;
            case 33:
                this.controller.onRequestDisplayText(DisplayText.AUTHORISING);
                return;
            case 34:
                this.controller.onRequestDisplayText(DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
                return;
            case 35:
                this.controller.onRequestDisplayText(DisplayText.INSERT_OR_SWIPE_CARD);
                return;
            case 36:
                this.controller.onRequestDisplayText(DisplayText.MULTIPLE_CARDS_DETECTED);
                return;
            // Reached for labels 1 and 8, and for any ModeEvent constant left at 0 in the table.
            default:
                return;
        }
    }

    @Override
    public final void onRequestFinalConfirm() {
        this.controller.onRequestFinalConfirm();
    }

    @Override
    public final void onRequestOnlineProcess(String tlv) {
        // The TLV string is handed on unparsed; nothing in it is read here.
        this.controller.onRequestOnlineProcess(tlv);
    }

    @Override
    public final void onRequestPinEntry(StatusType statusType) {
        // PHONE is stored as label 1 and KEYPAD as label 2. Any other StatusType reads 0 and falls
        // to default, so the controller gets no PIN request for it.
        switch (getPinEntrySourceOrdinals()[statusType.ordinal()]) {
            case 1:
                this.controller.onRequestPinEntry(PinEntrySource.PHONE);
                return;
            case 2:
                this.controller.onRequestPinEntry(PinEntrySource.KEYPAD);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onRequestPrint(int index, boolean isReversal) {
        // Both values pass straight through; the reversal flag is not interpreted here.
        this.controller.onRequestPrintData(index, isReversal);
    }

    @Override
    public final void onRequestSelectApplication(List appList) {
        // The raw List is cast to ArrayList, so the device side must supply an ArrayList instance.
        // Any other List implementation makes the cast throw ClassCastException, and the
        // controller is never called. The cast passes the same list object, not a copy.
        this.controller.onRequestSelectApplication((ArrayList) appList);
    }

    @Override
    public final void onRequestSetAmount() {
        this.controller.onRequestSetAmount();
    }

    @Override
    public final void onRequestTerminalTime() {
        this.controller.onRequestTerminalTime();
    }

    @Override
    public final void onRequestVerifyId(String reason) {
        // The reason string reaches onRequestVerifyID untouched, null included.
        this.controller.onRequestVerifyID(reason);
    }

    @Override
    public final void onReturnInfo(Hashtable amountData) {
        // The info table is delivered through onReturnAmount as the same Hashtable object, with no
        // keys read or filtered.
        this.controller.onReturnAmount(amountData);
    }

    @Override
    public final void onReturnConfirmResult(boolean isConfirmed) {
        this.controller.onReturnAmountConfirmResult(isConfirmed);
    }

    @Override
    public final void onReturnApduResult(boolean isSuccess, Hashtable data) {
        String str;
        int parseInt;
        // With no data table, the controller still receives the success flag, together with an
        // empty APDU string and a length of 0.
        if (data == null) {
            str = "";
            parseInt = 0;
        } else {
            str = (String) data.get("apdu");
            // A table without an "apdu" key yields null from get. That null is replaced by the
            // empty string, so the length fallback below cannot throw.
            str = str == null ? "" : str;
            str.length();
            // The declared length wins whenever "apduLength" parses as an int. Integer.parseInt
            // throws NumberFormatException for a missing key (null) or for non-numeric text, and
            // the catch then uses the string length instead. For example, apdu "9000" with no
            // apduLength reports 4. A declared "2" is reported as 2 even though the string has 4
            // characters, because the two values are never compared.
            try {
                parseInt = Integer.parseInt((String) data.get("apduLength"));
            } catch (Exception e) {
                parseInt = str.length();
            }
        }
        this.controller.onReturnApduResult(isSuccess, str, parseInt);
    }

    @Override
    public final void onReturnBatchData(String tlv) {
        this.controller.onReturnBatchData(tlv);
    }

    @Override
    public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        this.controller.onReturnCancelCheckCardResult(isSuccess);
    }

    @Override
    public final void onReturnCapkDetail(DeviceEvent deviceEvent) {
        // A single CAPK event is converted by BridgeEventConverter.toCapk before forwarding; the
        // list callback below applies the same conversion to each element.
        this.controller.onReturnCAPKDetail(BridgeEventConverter.toCapk(deviceEvent));
    }

    /**
     * Converts each element to the controller's type through BridgeEventConverter.toCapk, keeping the original order.
     * Every element must be a DeviceEvent, or the cast throws. An empty list produces an empty
     * list.
     */
    @Override
    public final void onReturnCapkList(List capkList) {
        List arrayList = new ArrayList();
        for (int i = 0; i < capkList.size(); i++) {
            arrayList.add(BridgeEventConverter.toCapk((DeviceEvent) capkList.get(i)));
        }
        this.controller.onReturnCAPKList(arrayList);
    }

    @Override
    public final void onReturnCapkLocation(String location) {
        this.controller.onReturnCAPKLocation(location);
    }

    @Override
    public final void onReturnCheckCardResult(DataType dataType, Hashtable decodeData) {
        CheckCardResult checkCardResult;
        // Labels 1 to 9 cover every DataType filled in the table, and NO_CARD arrives as
        // CheckCardResult.NONE. A constant left at 0 returns early, which also discards
        // decodeData, because the controller call comes after the switch.
        switch (getCheckCardResultOrdinals()[dataType.ordinal()]) {
            case 1:
                checkCardResult = CheckCardResult.NONE;
                break;
            case 2:
                checkCardResult = CheckCardResult.ICC;
                break;
            case 3:
                checkCardResult = CheckCardResult.NOT_ICC;
                break;
            case 4:
                checkCardResult = CheckCardResult.BAD_SWIPE;
                break;
            case 5:
                checkCardResult = CheckCardResult.MCR;
                break;
            case 6:
                checkCardResult = CheckCardResult.MAG_HEAD_FAIL;
                break;
            case 7:
                checkCardResult = CheckCardResult.TAP_CARD_DETECTED;
                break;
            case 8:
                checkCardResult = CheckCardResult.USE_ICC_CARD;
                break;
            case 9:
                checkCardResult = CheckCardResult.KEY_ERROR;
                break;
            default:
                return;
        }
        // decodeData is passed on as the same Hashtable; none of its keys are read here.
        this.controller.onReturnCheckCardResult(checkCardResult, decodeData);
    }

    @Override
    public final void onReturnDeviceInfo(Hashtable deviceInfoData) {
        this.controller.onReturnDeviceInfo(deviceInfoData);
    }

    @Override
    public final void onReturnSetResult(boolean isSuccess) {
        // A set result is routed to onReturnDisableInputAmountResult, while onReturnEnableResult
        // further down goes to onReturnEnableInputAmountResult.
        this.controller.onReturnDisableInputAmountResult(isSuccess);
    }

    @Override
    public final void onReturnEmvCardBalance(boolean isSuccess, String balance) {
        this.controller.onReturnEmvCardBalance(isSuccess, balance);
    }

    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String data) {
        this.controller.onReturnEmvCardDataResult(isSuccess, data);
    }

    @Override
    public final void onReturnEmvCardNumber(String cardNumber) {
        this.controller.onReturnEmvCardNumber(cardNumber);
    }

    @Override
    public final void onReturnEmvLoadLog(String[] log) {
        this.controller.onReturnEmvLoadLog(log);
    }

    @Override
    public final void onReturnEmvReport(String report) {
        this.controller.onReturnEmvReport(report);
    }

    @Override
    public final void onReturnEmvReportList(Hashtable reportList) {
        this.controller.onReturnEmvReportList(reportList);
    }

    @Override
    public final void onReturnEmvTransactionLog(String[] log) {
        this.controller.onReturnEmvTransactionLog(log);
    }

    @Override
    public final void onEncryptionReady() {
    }

    @Override
    public final void onReturnEnableResult(boolean isSuccess) {
        this.controller.onReturnEnableInputAmountResult(isSuccess);
    }

    @Override
    public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable data) {
        // The encryption, PIN and master-key result tables in this group are all passed through as
        // received, with no key lookups.
        this.controller.onReturnEncryptDataResult(isSuccess, data);
    }

    @Override
    public final void onReturnEncryptPinResult(Hashtable data) {
        this.controller.onReturnEncryptPinResult(data);
    }

    @Override
    public final void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable data) {
        this.controller.onReturnInjectMasterKeyResult(isSuccess, data);
    }

    @Override
    public final void onReturnKsn(Hashtable data) {
    }

    @Override
    public final void onReturnCheckCardMessage(DataType dataType, String cardNumber) {
        CheckCardResult checkCardResult;
        // Shares the check-card table with onReturnCheckCardResult but handles only labels 1 to 6.
        // TAP_CARD_DETECTED (7), USE_ICC_CARD (8) and KEY_ERROR (9) hit default and return, so the
        // card number is dropped for those three.
        switch (getCheckCardResultOrdinals()[dataType.ordinal()]) {
            case 1:
                checkCardResult = CheckCardResult.NONE;
                break;
            case 2:
                checkCardResult = CheckCardResult.ICC;
                break;
            case 3:
                checkCardResult = CheckCardResult.NOT_ICC;
                break;
            case 4:
                checkCardResult = CheckCardResult.BAD_SWIPE;
                break;
            case 5:
                checkCardResult = CheckCardResult.MCR;
                break;
            case 6:
                checkCardResult = CheckCardResult.MAG_HEAD_FAIL;
                break;
            default:
                return;
        }
        // Delivered through onReturnMagStripeCardNumber, with cardNumber unchanged.
        this.controller.onReturnMagStripeCardNumber(checkCardResult, cardNumber);
    }

    @Override
    public final void onReturnResponse(ResponseType responseType, String phoneNumber) {
        PhoneEntryResult phoneEntryResult;
        // The table stores ENTERED as 1, TIMEOUT as 2, CANCEL as 3, WRONG_LENGTH as 4 and BYPASS
        // as 5, so each of these maps to the PhoneEntryResult of the same name. Any other
        // ResponseType reads 0, and no phone number is delivered.
        switch (getPhoneEntryResultOrdinals()[responseType.ordinal()]) {
            case 1:
                phoneEntryResult = PhoneEntryResult.ENTERED;
                break;
            case 2:
                phoneEntryResult = PhoneEntryResult.TIMEOUT;
                break;
            case 3:
                phoneEntryResult = PhoneEntryResult.CANCEL;
                break;
            case 4:
                phoneEntryResult = PhoneEntryResult.WRONG_LENGTH;
                break;
            case 5:
                phoneEntryResult = PhoneEntryResult.BYPASS;
                break;
            default:
                return;
        }
        this.controller.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
    }

    @Override
    public final void onReturnEntryResult(ResultType resultType, Hashtable data) {
        PinEntryResult pinEntryResult;
        // Seven ResultType constants map one-to-one, through labels 1 to 7, onto the
        // PinEntryResult constants of the same name. A constant outside the table returns before
        // the call, so its data is not delivered.
        switch (getPinEntryResultOrdinals()[resultType.ordinal()]) {
            case 1:
                pinEntryResult = PinEntryResult.ENTERED;
                break;
            case 2:
                pinEntryResult = PinEntryResult.BYPASS;
                break;
            case 3:
                pinEntryResult = PinEntryResult.CANCEL;
                break;
            case 4:
                pinEntryResult = PinEntryResult.TIMEOUT;
                break;
            case 5:
                pinEntryResult = PinEntryResult.KEY_ERROR;
                break;
            case 6:
                pinEntryResult = PinEntryResult.WRONG_PIN_LENGTH;
                break;
            case 7:
                pinEntryResult = PinEntryResult.INCORRECT_PIN;
                break;
            default:
                return;
        }
        this.controller.onReturnPinEntryResult(pinEntryResult, data);
    }

    @Override
    public final void onReturnPowerOffIccResult(boolean isSuccess) {
        this.controller.onReturnPowerOffIccResult(isSuccess);
    }

    @Override
    public final void onReturnPowerOnIccResult(boolean isSuccess, Hashtable data) {
        // data must be non-null, and its "atrLength" value must parse as an int. Otherwise
        // NullPointerException or NumberFormatException leaves this method and the controller is
        // not called.
        String str = (String) data.get("atr");
        // Arguments go in the order: success flag, KSN, ATR, ATR length. A missing "ksn" or "atr"
        // key reaches the controller as null, since Hashtable.get returns null for an absent key.
        this.controller.onReturnPowerOnIccResult(isSuccess, (String) data.get("ksn"), str, Integer.parseInt((String) data.get("atrLength")));
    }

    @Override
    public final void onReturnReaderStatus(ReaderStatusType readerStatusType) {
        // Reader status values are translated through the print-result table: SUCCESS 1, NO_PAPER
        // 2, WRONG_CMD 3, OVERHEAT 4 and PRINTER_ERROR 5. Each is forwarded through
        // onReturnPrintResult as the PrintResult of the same name.
        switch (getPrintResultOrdinals()[readerStatusType.ordinal()]) {
            case 1:
                this.controller.onReturnPrintResult(PrintResult.SUCCESS);
                return;
            case 2:
                this.controller.onReturnPrintResult(PrintResult.NO_PAPER);
                return;
            case 3:
                this.controller.onReturnPrintResult(PrintResult.WRONG_CMD);
                return;
            case 4:
                this.controller.onReturnPrintResult(PrintResult.OVERHEAT);
                return;
            case 5:
                this.controller.onReturnPrintResult(PrintResult.PRINTER_ERROR);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onReturnNfcCardDataResult(CardDataType cardDataType, String data) {
        // Uses the two-argument onReturnStartEmvResult overload: the card data type is converted
        // with BridgeEventConverter.toStartEmvResult, and the data string is passed alongside.
        // onReturnStartEmvResult below uses the one-argument overload with the same conversion.
        this.controller.onReturnStartEmvResult(BridgeEventConverter.toStartEmvResult(cardDataType), data);
    }

    @Override
    public final void onReturnReversalData(String tlv) {
        this.controller.onReturnReversalData(tlv);
    }

    /**
     * Converts a device transaction result into a TransactionResult and delivers it with a fresh
     * empty Hashtable, never null. NOT_ACCEPTED (label 16) is delivered as DECLINED and
     * SELECT_APP_FAIL (label 17) as TERMINATED, which the controller has in their place.
     */
    @Override
    public final void onReturnTransactionResult(ConfirmType confirmType) {
        TransactionResult declinedResult;
        switch (getTransactionResultOrdinals()[confirmType.ordinal()]) {
            case 1:
                declinedResult = TransactionResult.APPROVED;
                break;
            case 2:
                declinedResult = TransactionResult.TERMINATED;
                break;
            case 3:
                declinedResult = TransactionResult.DECLINED;
                break;
            case 4:
                declinedResult = TransactionResult.CANCEL;
                break;
            case 5:
                declinedResult = TransactionResult.CAPK_FAIL;
                break;
            case 6:
                declinedResult = TransactionResult.NOT_ICC;
                break;
            case 7:
                declinedResult = TransactionResult.CARD_BLOCKED;
                break;
            case 8:
                declinedResult = TransactionResult.DEVICE_ERROR;
                break;
            case 9:
                declinedResult = TransactionResult.CARD_NOT_SUPPORTED;
                break;
            case 10:
                declinedResult = TransactionResult.MISSING_MANDATORY_DATA;
                break;
            case 11:
                declinedResult = TransactionResult.NO_EMV_APPS;
                break;
            case 12:
                declinedResult = TransactionResult.INVALID_ICC_DATA;
                break;
            case 13:
                declinedResult = TransactionResult.CONDITION_NOT_SATISFIED;
                break;
            case 14:
                declinedResult = TransactionResult.APPLICATION_BLOCKED;
                break;
            case 15:
                declinedResult = TransactionResult.ICC_CARD_REMOVED;
                break;
            case 16:
                declinedResult = TransactionResult.DECLINED;
                break;
            case 17:
                declinedResult = TransactionResult.TERMINATED;
                break;
            default:
                return;
        }
        // A new Hashtable is built for every result. The controller therefore never receives null
        // here, and any change it makes to the table is not seen by later calls.
        this.controller.onReturnTransactionResult(declinedResult, new Hashtable());

    }

    @Override
    public final void onReturnUpdateCapkResult(boolean isSuccess) {
        this.controller.onReturnUpdateCAPKResult(isSuccess);
    }

    @Override
    public final void onReturnStartEmvResult(CardDataType cardDataType) {
        // Same conversion as in onReturnNfcCardDataResult, but with no data string.
        this.controller.onReturnStartEmvResult(BridgeEventConverter.toStartEmvResult(cardDataType));
    }

    @Override
    public final void onReturnViposBatchExchangeApduResult(Hashtable result) {
        this.controller.onReturnViposBatchExchangeApduResult(result);
    }

    @Override
    public final void onReturnViposExchangeApduResult(String result) {
        this.controller.onReturnViposExchangeApduResult(result);
    }

    @Override
    public final void onSessionStarted() {
        // Session start is reported as onPrintDataCancelled and session stop as onPrintDataEnd,
        // both without arguments.
        this.controller.onPrintDataCancelled();
    }

    @Override
    public final void onSessionStopped() {
        this.controller.onPrintDataEnd();
    }

    @Override
    public final void onBatteryLow(AudioStateType audioStateType) {
        // LOW is label 1 and CRITICALLY_LOW is label 2. Any other AudioStateType reads 0 and
        // raises no battery callback.
        switch (getBatteryStatusOrdinals()[audioStateType.ordinal()]) {
            case 1:
                this.controller.onBatteryLow(BatteryStatus.LOW);
                return;
            case 2:
                this.controller.onBatteryLow(BatteryStatus.CRITICALLY_LOW);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onNoDeviceDetected() {
    }

    @Override
    public final void onReaderClosed() {
    }

    @Override
    public final void onReaderTimeout() {
    }

    /**
     * Translates device error types into controller errors. Several device errors collapse onto
     * one controller error: CMD_NOT_AVAILABLE and CMD_NOT_SUPPORT both become CMD_NOT_AVAILABLE,
     * DEVICE_BUSY and WAITING_FOR_DEVICE both become DEVICE_BUSY, and ILLEGAL_STATE and
     * FAIL_TO_START_BTV2 both become FAIL_TO_START_BTV2.
     */
    @Override
    public final void onError(ErrorType errorType, String message) {
        // Labels run from 1 to 25, and the message string is forwarded unchanged with the
        // translated error. A constant left at 0 falls to default and is not reported.
        switch (getErrorOrdinals()[errorType.ordinal()]) {
            case 1:
                this.controller.onError(Error.CMD_NOT_AVAILABLE, message);
                return;
            case 2:
                this.controller.onError(Error.CMD_NOT_AVAILABLE, message);
                return;
            case 3:
                this.controller.onError(Error.COMM_ERROR, message);
                return;
            case 4:
                this.controller.onError(Error.COMM_LINK_UNINITIALIZED, message);
                return;
            case 5:
                this.controller.onError(Error.CRC_ERROR, message);
                return;
            case 6:
                this.controller.onError(Error.DEVICE_BUSY, message);
                return;
            // FIRMWARE_NOT_SUPPORTED (label 7) ends here without any controller call.
            case 7:
                return;
            case 8:
                this.controller.onError(Error.INPUT_INVALID, message);
                return;
            case 9:
                this.controller.onError(Error.CASHBACK_NOT_SUPPORTED, message);
                return;
            case 10:
                this.controller.onError(Error.TIMEOUT, message);
                return;
            case 11:
                this.controller.onError(Error.UNKNOWN, message);
                return;
            // VOLUME_WARNING_NOT_ACCEPTED (label 12) likewise ends here without reaching the
            // controller.
            case 12:
                return;
            case 13:
                this.controller.onError(Error.DEVICE_BUSY, message);
                return;
            case 14:
                this.controller.onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, message);
                return;
            case 15:
                this.controller.onError(Error.FAIL_TO_START_BTV2, message);
                return;
            case 16:
                this.controller.onError(Error.FAIL_TO_START_BTV2, message);
                return;
            case 17:
                this.controller.onError(Error.FAIL_TO_START_BTV4, message);
                return;
            case 18:
                this.controller.onError(Error.FAIL_TO_START_AUDIO, message);
                return;
            case 19:
                this.controller.onError(Error.BTV4_NOT_SUPPORTED, message);
                return;
            case 20:
                this.controller.onError(Error.FAIL_TO_START_SERIAL, message);
                return;
            // The three USB errors reset the same static connection state that onUsbDisconnected()
            // resets on disconnect, and they do it before reporting the error. As a result, a listener
            // reacting to the error already sees ConnectionMode.NONE. Keep these blocks in step
            // with onUsbDisconnected() if the reset sequence changes.
            case 21:
                WisePadController.bridgeEnabled = false;
                WisePadController.pendingData = null;
                WisePadController.setConnectionMode(ConnectionMode.NONE);
                WisePadController.closeCommunicator();
                this.controller.onError(Error.USB_DEVICE_NOT_FOUND, message);
                return;
            case 22:
                WisePadController.bridgeEnabled = false;
                WisePadController.pendingData = null;
                WisePadController.setConnectionMode(ConnectionMode.NONE);
                WisePadController.closeCommunicator();
                this.controller.onError(Error.USB_DEVICE_PERMISSION_DENIED, message);
                return;
            case 23:
                WisePadController.bridgeEnabled = false;
                WisePadController.pendingData = null;
                WisePadController.setConnectionMode(ConnectionMode.NONE);
                WisePadController.closeCommunicator();
                this.controller.onError(Error.USB_NOT_SUPPORTED, message);
                return;
            case 24:
                this.controller.onError(Error.CHANNEL_BUFFER_FULL, message);
                return;
            case 25:
                this.controller.onError(Error.BLUETOOTH_PERMISSION_DENIED, message);
                return;
            // Also reached for ErrorType constants missing from the table, whose entry is 0.
            default:
                return;
        }
    }

    @Override
    public final void onPowerDown() {
    }

    @Override
    public final void onPowerButtonPressed() {
    }

    @Override
    public final void onEnterStandby() {
    }

    @Override
    public final void onDeviceReset() {
    }

    @Override
    public final void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data) {
        this.controller.onReturnKeyExchangeResult(isSuccess, data);
    }

    @Override
    public final void onReturnSetDisplayResult(boolean isSuccess) {
        // A set-display result is forwarded as onReturnDisableInjectMasterKey, and the settings
        // result below as onReturnInjectSessionKeyResult with its data unchanged.
        this.controller.onReturnDisableInjectMasterKey(isSuccess);
    }

    @Override
    public final void onReturnSettingResult(boolean isSuccess, Hashtable data) {
        this.controller.onReturnInjectSessionKeyResult(isSuccess, data);
    }

    @Override
    public final void onRequestKeyInput() {
        // A key-input request is forwarded as onRequestPanConfirm, and the control result below as
        // onReturnPanConfirmResult.
        this.controller.onRequestPanConfirm();
    }

    @Override
    public final void onReturnControlResult(boolean isSuccess) {
        this.controller.onReturnPanConfirmResult(isSuccess);
    }

    @Override
    public final void onReturnIntegrityCheckResult(boolean isSuccess) {
        this.controller.onReturnIntegrityCheckResult(isSuccess);
    }

    @Override
    public final void onDeviceSleep() {
    }

    @Override
    public final void onDeviceWake() {
    }

    @Override
    public final void onDeviceShutdown() {
    }

    @Override
    public final void onReturnReadResult(boolean isSuccess, Hashtable data) {
        // Read and write results hand their raw Hashtable, unconverted, to the GPRS and Wi-Fi
        // settings read callbacks respectively. This differs from the update and verify results
        // below.
        this.controller.onReturnReadGprsSettingsResult(isSuccess, data);
    }

    @Override
    public final void onReturnWriteResult(boolean isSuccess, Hashtable data) {
        this.controller.onReturnReadWiFiSettingsResult(isSuccess, data);
    }

    @Override
    public final void onReturnUpdateResult(boolean isSuccess, Hashtable data) {
        // Update and verify results pass their table through BridgeEventConverter.toSettingsResult
        // before reaching the GPRS and Wi-Fi update callbacks respectively.
        this.controller.onReturnUpdateGprsSettingsResult(isSuccess, BridgeEventConverter.toSettingsResult(data));
    }

    @Override
    public final void onReturnVerifyResult(boolean isSuccess, Hashtable data) {
        this.controller.onReturnUpdateWiFiSettingsResult(isSuccess, BridgeEventConverter.toSettingsResult(data));
    }

    // Lazily built tables mapping device enum ordinals to the case labels used above
    private static int[] getCheckCardModeOrdinals() {
        // Once the field is set, later calls return the cached array without rebuilding it. Two
        // threads arriving before then may each build an equal array, and the table kept is the
        // one assigned last; every getter below follows this pattern.
        int[] iArr = checkCardModeOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // A new int array starts as all zeros, so every ordinal not assigned below keeps label 0,
        // which the switch in onWaitingForCard does not handle.
        iArr = new int[CheckCardModeType.values().length];
        try {
            // Each assignment sits in its own try block. A constant absent from the
            // CheckCardModeType loaded at runtime surfaces as NoSuchFieldError, and this way it
            // skips only that entry, leaving it at 0, instead of aborting the whole table.
            iArr[CheckCardModeType.INSERT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[CheckCardModeType.INSERT_OR_TAP.ordinal()] = 6;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[CheckCardModeType.SWIPE.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[CheckCardModeType.SWIPE_OR_INSERT.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[CheckCardModeType.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[CheckCardModeType.SWIPE_OR_TAP.ordinal()] = 5;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[CheckCardModeType.TAP.ordinal()] = 3;
        } catch (NoSuchFieldError e7) {
        }
        // The field is written only after all entries are filled, so the early return above never
        // hands this thread a half-built array.
        checkCardModeOrdinals = iArr;
        return iArr;
    }

    private static int[] getDisplayTextOrdinals() {
        int[] iArr = displayTextOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // Thirty-six ModeEvent constants get labels 1 to 36, assigned in an order unrelated to the
        // label values. Each number must stay in step with its case in onRequestDisplayText.
        iArr = new int[ModeEvent.values().length];
        try {
            // AMOUNT is given label 1, yet onRequestDisplayText has no case 1, so an AMOUNT
            // request ends at that method's default branch, just as an unmapped constant would.
            iArr[ModeEvent.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[ModeEvent.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[ModeEvent.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[ModeEvent.APPROVED_PLEASE_SIGN.ordinal()] = 31;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[ModeEvent.AUTHORISING.ordinal()] = 33;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[ModeEvent.CALL_YOUR_BANK.ordinal()] = 4;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[ModeEvent.CANCEL_OR_ENTER.ordinal()] = 5;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[ModeEvent.CAPK_LOADING_FAILED.ordinal()] = 27;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[ModeEvent.CARD_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError e9) {
        }
        try {
            iArr[ModeEvent.DECLINED.ordinal()] = 7;
        } catch (NoSuchFieldError e10) {
        }
        try {
            // ENTER_AMOUNT (label 8) has no matching case either, and is dropped the same way.
            iArr[ModeEvent.ENTER_AMOUNT.ordinal()] = 8;
        } catch (NoSuchFieldError e11) {
        }
        try {
            iArr[ModeEvent.ENTER_PIN.ordinal()] = 9;
        } catch (NoSuchFieldError e12) {
        }
        try {
            iArr[ModeEvent.INCORRECT_PIN.ordinal()] = 10;
        } catch (NoSuchFieldError e13) {
        }
        try {
            iArr[ModeEvent.INSERT_CARD.ordinal()] = 11;
        } catch (NoSuchFieldError e14) {
        }
        try {
            iArr[ModeEvent.INSERT_OR_SWIPE_CARD.ordinal()] = 35;
        } catch (NoSuchFieldError e15) {
        }
        try {
            iArr[ModeEvent.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 34;
        } catch (NoSuchFieldError e16) {
        }
        try {
            iArr[ModeEvent.INSERT_OR_TAP_CARD.ordinal()] = 29;
        } catch (NoSuchFieldError e17) {
        }
        try {
            iArr[ModeEvent.LAST_PIN_TRY.ordinal()] = 28;
        } catch (NoSuchFieldError e18) {
        }
        try {
            iArr[ModeEvent.MULTIPLE_CARDS_DETECTED.ordinal()] = 36;
        } catch (NoSuchFieldError e19) {
        }
        try {
            iArr[ModeEvent.NOT_ACCEPTED.ordinal()] = 12;
        } catch (NoSuchFieldError e20) {
        }
        try {
            iArr[ModeEvent.ONLINE_REQUIRED.ordinal()] = 23;
        } catch (NoSuchFieldError e21) {
        }
        try {
            iArr[ModeEvent.PIN_OK.ordinal()] = 13;
        } catch (NoSuchFieldError e22) {
        }
        try {
            iArr[ModeEvent.PLEASE_WAIT.ordinal()] = 14;
        } catch (NoSuchFieldError e23) {
        }
        try {
            iArr[ModeEvent.PRESENT_ONLY_ONE_CARD.ordinal()] = 26;
        } catch (NoSuchFieldError e24) {
        }
        try {
            iArr[ModeEvent.PROCESSING.ordinal()] = 24;
        } catch (NoSuchFieldError e25) {
        }
        try {
            iArr[ModeEvent.PROCESSING_ERROR.ordinal()] = 15;
        } catch (NoSuchFieldError e26) {
        }
        try {
            iArr[ModeEvent.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 20;
        } catch (NoSuchFieldError e27) {
        }
        try {
            iArr[ModeEvent.REMOVE_CARD.ordinal()] = 16;
        } catch (NoSuchFieldError e28) {
        }
        try {
            iArr[ModeEvent.SELECT_ACCOUNT.ordinal()] = 30;
        } catch (NoSuchFieldError e29) {
        }
        try {
            iArr[ModeEvent.TAP_CARD_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError e30) {
        }
        try {
            iArr[ModeEvent.TRANSACTION_TERMINATED.ordinal()] = 21;
        } catch (NoSuchFieldError e31) {
        }
        try {
            iArr[ModeEvent.TRY_AGAIN.ordinal()] = 19;
        } catch (NoSuchFieldError e32) {
        }
        try {
            iArr[ModeEvent.TRY_ANOTHER_INTERFACE.ordinal()] = 22;
        } catch (NoSuchFieldError e33) {
        }
        try {
            iArr[ModeEvent.USE_CHIP_READER.ordinal()] = 17;
        } catch (NoSuchFieldError e34) {
        }
        try {
            iArr[ModeEvent.USE_MAG_STRIPE.ordinal()] = 18;
        } catch (NoSuchFieldError e35) {
        }
        try {
            iArr[ModeEvent.WELCOME.ordinal()] = 25;
        } catch (NoSuchFieldError e36) {
        }
        displayTextOrdinals = iArr;
        return iArr;
    }

    private static int[] getPinEntrySourceOrdinals() {
        int[] iArr = pinEntrySourceOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[StatusType.values().length];
        try {
            iArr[StatusType.KEYPAD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[StatusType.PHONE.ordinal()] = 1;
        } catch (NoSuchFieldError e2) {
        }
        pinEntrySourceOrdinals = iArr;
        return iArr;
    }

    private static int[] getCheckCardResultOrdinals() {
        int[] iArr = checkCardResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // This one table serves both onReturnCheckCardResult, which handles labels 1 to 9, and
        // onReturnCheckCardMessage, which handles only 1 to 6. Renumbering an entry therefore
        // changes both methods.
        iArr = new int[DataType.values().length];
        try {
            iArr[DataType.BAD_SWIPE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[DataType.ICC.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[DataType.KEY_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[DataType.MAG_HEAD_FAIL.ordinal()] = 6;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[DataType.MCR.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[DataType.NOT_ICC.ordinal()] = 3;
        } catch (NoSuchFieldError e6) {
        }
        try {
            // NO_CARD takes label 1, which both check-card handlers translate to
            // CheckCardResult.NONE.
            iArr[DataType.NO_CARD.ordinal()] = 1;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[DataType.TAP_CARD_DETECTED.ordinal()] = 7;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[DataType.USE_ICC_CARD.ordinal()] = 8;
        } catch (NoSuchFieldError e9) {
        }
        checkCardResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getPhoneEntryResultOrdinals() {
        int[] iArr = phoneEntryResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[ResponseType.values().length];
        try {
            iArr[ResponseType.BYPASS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[ResponseType.CANCEL.ordinal()] = 3;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[ResponseType.ENTERED.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[ResponseType.TIMEOUT.ordinal()] = 2;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[ResponseType.WRONG_LENGTH.ordinal()] = 4;
        } catch (NoSuchFieldError e5) {
        }
        phoneEntryResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getPinEntryResultOrdinals() {
        int[] iArr = pinEntryResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[ResultType.values().length];
        try {
            iArr[ResultType.BYPASS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[ResultType.CANCEL.ordinal()] = 3;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[ResultType.ENTERED.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[ResultType.INCORRECT_PIN.ordinal()] = 7;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[ResultType.KEY_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[ResultType.TIMEOUT.ordinal()] = 4;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[ResultType.WRONG_PIN_LENGTH.ordinal()] = 6;
        } catch (NoSuchFieldError e7) {
        }
        pinEntryResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getPrintResultOrdinals() {
        int[] iArr = printResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // Any ReaderStatusType constant outside these five keeps 0, and onReturnReaderStatus then
        // produces no print result.
        iArr = new int[ReaderStatusType.values().length];
        try {
            iArr[ReaderStatusType.NO_PAPER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[ReaderStatusType.OVERHEAT.ordinal()] = 4;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[ReaderStatusType.PRINTER_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[ReaderStatusType.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[ReaderStatusType.WRONG_CMD.ordinal()] = 3;
        } catch (NoSuchFieldError e5) {
        }
        printResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getTransactionResultOrdinals() {
        int[] iArr = transactionResultOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // Labels 16 (NOT_ACCEPTED) and 17 (SELECT_APP_FAIL) are delivered as DECLINED and
        // TERMINATED by the result switch.
        iArr = new int[ConfirmType.values().length];
        // Seventeen ConfirmType constants are mapped here. Any other keeps 0, and
        // onReturnTransactionResult returns without delivering a result.
        try {
            iArr[ConfirmType.APPLICATION_BLOCKED.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[ConfirmType.APPROVED.ordinal()] = 1;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[ConfirmType.CANCEL.ordinal()] = 4;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[ConfirmType.CAPK_FAIL.ordinal()] = 5;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[ConfirmType.CARD_BLOCKED.ordinal()] = 7;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[ConfirmType.CARD_NOT_SUPPORTED.ordinal()] = 9;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[ConfirmType.CONDITION_NOT_SATISFIED.ordinal()] = 13;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[ConfirmType.DECLINED.ordinal()] = 3;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[ConfirmType.DEVICE_ERROR.ordinal()] = 8;
        } catch (NoSuchFieldError e9) {
        }
        try {
            iArr[ConfirmType.ICC_CARD_REMOVED.ordinal()] = 15;
        } catch (NoSuchFieldError e10) {
        }
        try {
            iArr[ConfirmType.INVALID_ICC_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError e11) {
        }
        try {
            iArr[ConfirmType.MISSING_MANDATORY_DATA.ordinal()] = 10;
        } catch (NoSuchFieldError e12) {
        }
        try {
            iArr[ConfirmType.NOT_ACCEPTED.ordinal()] = 16;
        } catch (NoSuchFieldError e13) {
        }
        try {
            iArr[ConfirmType.NOT_ICC.ordinal()] = 6;
        } catch (NoSuchFieldError e14) {
        }
        try {
            iArr[ConfirmType.NO_EMV_APPS.ordinal()] = 11;
        } catch (NoSuchFieldError e15) {
        }
        try {
            iArr[ConfirmType.SELECT_APP_FAIL.ordinal()] = 17;
        } catch (NoSuchFieldError e16) {
        }
        try {
            iArr[ConfirmType.TERMINATED.ordinal()] = 2;
        } catch (NoSuchFieldError e17) {
        }
        transactionResultOrdinals = iArr;
        return iArr;
    }

    private static int[] getBatteryStatusOrdinals() {
        int[] iArr = batteryStatusOrdinals;
        if (iArr != null) {
            return iArr;
        }
        iArr = new int[AudioStateType.values().length];
        try {
            iArr[AudioStateType.CRITICALLY_LOW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[AudioStateType.LOW.ordinal()] = 1;
        } catch (NoSuchFieldError e2) {
        }
        batteryStatusOrdinals = iArr;
        return iArr;
    }

    private static int[] getErrorOrdinals() {
        int[] iArr = errorOrdinals;
        if (iArr != null) {
            return iArr;
        }
        // Twenty-five ErrorType constants are mapped to labels 1 to 25, assigned in an order
        // unrelated to the label values. Each number must stay in step with its case in onError.
        iArr = new int[ErrorType.values().length];
        try {
            iArr[ErrorType.BLUETOOTH_PERMISSION_DENIED.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[ErrorType.BTV4_NOT_SUPPORTED.ordinal()] = 19;
        } catch (NoSuchFieldError e2) {
        }
        try {
            iArr[ErrorType.CASHBACK_NOT_SUPPORTED.ordinal()] = 9;
        } catch (NoSuchFieldError e3) {
        }
        try {
            iArr[ErrorType.CHANNEL_BUFFER_FULL.ordinal()] = 24;
        } catch (NoSuchFieldError e4) {
        }
        try {
            iArr[ErrorType.CMD_NOT_AVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError e5) {
        }
        try {
            iArr[ErrorType.CMD_NOT_SUPPORT.ordinal()] = 2;
        } catch (NoSuchFieldError e6) {
        }
        try {
            iArr[ErrorType.COMM_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e7) {
        }
        try {
            iArr[ErrorType.COMM_LINK_UNINITIALIZED.ordinal()] = 4;
        } catch (NoSuchFieldError e8) {
        }
        try {
            iArr[ErrorType.CRC_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e9) {
        }
        try {
            iArr[ErrorType.DEVICE_BUSY.ordinal()] = 6;
        } catch (NoSuchFieldError e10) {
        }
        try {
            iArr[ErrorType.FAIL_TO_START_AUDIO.ordinal()] = 18;
        } catch (NoSuchFieldError e11) {
        }
        try {
            iArr[ErrorType.FAIL_TO_START_BTV2.ordinal()] = 16;
        } catch (NoSuchFieldError e12) {
        }
        try {
            iArr[ErrorType.FAIL_TO_START_BTV4.ordinal()] = 17;
        } catch (NoSuchFieldError e13) {
        }
        try {
            iArr[ErrorType.FAIL_TO_START_SERIAL.ordinal()] = 20;
        } catch (NoSuchFieldError e14) {
        }
        try {
            iArr[ErrorType.FIRMWARE_NOT_SUPPORTED.ordinal()] = 7;
        } catch (NoSuchFieldError e15) {
        }
        try {
            iArr[ErrorType.ILLEGAL_STATE.ordinal()] = 15;
        } catch (NoSuchFieldError e16) {
        }
        try {
            iArr[ErrorType.INPUT_INVALID.ordinal()] = 8;
        } catch (NoSuchFieldError e17) {
        }
        try {
            iArr[ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 14;
        } catch (NoSuchFieldError e18) {
        }
        try {
            iArr[ErrorType.TIMEOUT.ordinal()] = 10;
        } catch (NoSuchFieldError e19) {
        }
        try {
            iArr[ErrorType.UNKNOWN.ordinal()] = 11;
        } catch (NoSuchFieldError e20) {
        }
        try {
            // USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED and USB_NOT_SUPPORTED take labels
            // 21 to 23, the three cases in onError that also reset the static connection state.
            iArr[ErrorType.USB_DEVICE_NOT_FOUND.ordinal()] = 21;
        } catch (NoSuchFieldError e21) {
        }
        try {
            iArr[ErrorType.USB_DEVICE_PERMISSION_DENIED.ordinal()] = 22;
        } catch (NoSuchFieldError e22) {
        }
        try {
            iArr[ErrorType.USB_NOT_SUPPORTED.ordinal()] = 23;
        } catch (NoSuchFieldError e23) {
        }
        try {
            iArr[ErrorType.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 12;
        } catch (NoSuchFieldError e24) {
        }
        try {
            iArr[ErrorType.WAITING_FOR_DEVICE.ordinal()] = 13;
        } catch (NoSuchFieldError e25) {
        }
        // Assigned only after every entry is set, as with the other tables.
        errorOrdinals = iArr;
        return iArr;
    }
}
