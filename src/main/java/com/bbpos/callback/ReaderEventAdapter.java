/*
 * Receives every callback the device layer raises for a card reader and relays most of them to one
 * EmvSwipeDriver, often unchanged, otherwise after turning a device enum into its
 * EmvSwipeController counterpart with a switch or with EventConverter.convert. Besides the driver,
 * the class touches two static fields on EmvSwipeDriver, emvMode and initData. A USB disconnect
 * and three USB errors clear both fields, then call resetMode and releaseEmv, and only then notify
 * the driver, so the driver's handlers see the cleared state. A finished flag is raised on USB
 * connect, reader close and reader timeout, and nothing in the class lowers it again.
 */
package com.bbpos.callback;

import com.bbpos.device.DeviceEvent;
import com.bbpos.device.BBDeviceController.AudioStateType;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.DataType;
import com.bbpos.device.BBDeviceController.ModeEvent;
import com.bbpos.device.BBDeviceController.StatusType;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.device.BBDeviceController.ResponseType;
import com.bbpos.device.BBDeviceController.ResultType;
import com.bbpos.device.BBDeviceController.ReaderStatusType;
import com.bbpos.device.BBDeviceController.CardDataType;
import com.bbpos.device.BBDeviceController.ConfirmType;
import com.bbpos.device.BBDeviceController.EventListener;
import com.bbpos.callback.EmvSwipeController.CardDetection;
import com.bbpos.callback.EmvSwipeController.DisplayMessage;
import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.callback.EmvSwipeController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapts reader-level events from the device layer into calls on the owning EmvSwipeDriver,
 * translating device enums into EmvSwipeController enums. Events with an empty body are deliberately
 * swallowed and never reach the controller.
 */
final class ReaderEventAdapter implements EventListener {

	/**
	 * The only target for forwarded callbacks, set once by the constructor. Nothing checks it for
	 * null, so a null driver fails with a NullPointerException at the first event that is
	 * forwarded.
	 */
	private EmvSwipeDriver controller;
	/**
	 * Set to true by onUsbConnected, onReaderClosed and onReaderTimeout, and never set back to
	 * false here. It is protected, so other code in the package can read it to learn that one of
	 * those three events has happened.
	 */
	protected boolean finished = false;

	/**
	 * Package code creates the adapter around an existing driver and registers it as the device
	 * layer's EventListener.
	 */
	protected ReaderEventAdapter(EmvSwipeDriver controller) {
		this.controller = controller;
	}

	@Override
	public final void onAudioPlugged() {

	}

	@Override
	public final void onAudioUnplugged() {

	}

	@Override
	public final void onLinkConnected() {

	}

	@Override
	public final void onLinkDetected() {

	}

	@Override
	public final void onLinkDisconnected() {

	}

	@Override
	public final void onLinkScanStopped() {

	}

	@Override
	public final void onLinkScanTimeout() {

	}

	@Override
	public final void onUsbConnected() {
		// The flag is raised before the driver is notified, so code the driver runs during
		// onUsbConnected already sees finished as true.
		finished = true;
		controller.onUsbConnected();
	}

	@Override
	public final void onUsbDisconnected() {
		// Teardown order matters: the static EMV flag and init data are cleared first, then the
		// mode is reset and EMV released, and the driver hears of the disconnect last.
		EmvSwipeDriver.emvMode = false;
		EmvSwipeDriver.initData = null;
		controller.resetMode();
		controller.releaseEmv();
		controller.onUsbDisconnected();
	}

	@Override
	public final void onWaitingForCard(CheckCardModeType s) {
		// The check-card mode type goes through EventConverter.convert before it reaches the
		// driver.
		controller.onWaitingForCard(EventConverter.convert(s));
	}

	@Override
	public final void onWaitingForAction() {

	}

	@Override
	public final void onBatchDataDetected() {
		controller.onBatchDataDetected();
	}

	@Override
	public final void onOnlineProcessDataDetected() {
		controller.onOnlineProcessDataDetected();
	}

	@Override
	public final void onReversalDataDetected() {
		controller.onReversalDataDetected();
	}

	@Override
	public final void onRequestClearDisplay() {
		controller.onRequestClearDisplay();
	}

	@Override
	public final void onRequestValue(int value) {
		

	}

	@Override
	public final void onRequestDisplayText(ModeEvent messageOrdinal) {
		// Each ModeEvent constant maps to the DisplayMessage constant of the same name. For
		// example, ENTER_PIN becomes DisplayMessage.ENTER_PIN. A constant with no case here
		// reaches default and is dropped without any call. A null argument throws a
		// NullPointerException, because Java cannot switch on a null enum.
		switch (messageOrdinal) {
			case AMOUNT:
				controller.onRequestDisplayText(DisplayMessage.AMOUNT);
				break;
			case AMOUNT_OK_OR_NOT:
				controller.onRequestDisplayText(DisplayMessage.AMOUNT_OK_OR_NOT);
				break;
			case APPROVED:
				controller.onRequestDisplayText(DisplayMessage.APPROVED);
				break;
			case APPROVED_PLEASE_SIGN:
				controller.onRequestDisplayText(DisplayMessage.APPROVED_PLEASE_SIGN);
				break;
			case AUTHORISING:
				controller.onRequestDisplayText(DisplayMessage.AUTHORISING);
				break;
			case CALL_YOUR_BANK:
				controller.onRequestDisplayText(DisplayMessage.CALL_YOUR_BANK);
				break;
			case CANCEL_OR_ENTER:
				controller.onRequestDisplayText(DisplayMessage.CANCEL_OR_ENTER);
				break;
			case CAPK_LOADING_FAILED:
				controller.onRequestDisplayText(DisplayMessage.CAPK_LOADING_FAILED);
				break;
			case CARD_ERROR:
				controller.onRequestDisplayText(DisplayMessage.CARD_ERROR);
				break;
			case DECLINED:
				controller.onRequestDisplayText(DisplayMessage.DECLINED);
				break;
			case ENTER_AMOUNT:
				controller.onRequestDisplayText(DisplayMessage.ENTER_AMOUNT);
				break;
			case ENTER_PIN:
				controller.onRequestDisplayText(DisplayMessage.ENTER_PIN);
				break;
			case INCORRECT_PIN:
				controller.onRequestDisplayText(DisplayMessage.INCORRECT_PIN);
				break;
			case INSERT_CARD:
				controller.onRequestDisplayText(DisplayMessage.INSERT_CARD);
				break;
			case INSERT_OR_SWIPE_CARD:
				controller.onRequestDisplayText(DisplayMessage.INSERT_OR_SWIPE_CARD);
				break;
			case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
				controller.onRequestDisplayText(DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
				break;
			case INSERT_OR_TAP_CARD:
				controller.onRequestDisplayText(DisplayMessage.INSERT_OR_TAP_CARD);
				break;
			case LAST_PIN_TRY:
				controller.onRequestDisplayText(DisplayMessage.LAST_PIN_TRY);
				break;
			case MULTIPLE_CARDS_DETECTED:
				controller.onRequestDisplayText(DisplayMessage.MULTIPLE_CARDS_DETECTED);
				break;
			case NOT_ACCEPTED:
				controller.onRequestDisplayText(DisplayMessage.NOT_ACCEPTED);
				break;
			case ONLINE_REQUIRED:
				controller.onRequestDisplayText(DisplayMessage.ONLINE_REQUIRED);
				break;
			case PIN_OK:
				controller.onRequestDisplayText(DisplayMessage.PIN_OK);
				break;
			case PLEASE_WAIT:
				controller.onRequestDisplayText(DisplayMessage.PLEASE_WAIT);
				break;
			case PRESENT_ONLY_ONE_CARD:
				controller.onRequestDisplayText(DisplayMessage.PRESENT_ONLY_ONE_CARD);
				break;
			case PROCESSING:
				controller.onRequestDisplayText(DisplayMessage.PROCESSING);
				break;
			case PROCESSING_ERROR:
				controller.onRequestDisplayText(DisplayMessage.PROCESSING_ERROR);
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				controller.onRequestDisplayText(DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
				break;
			case REMOVE_CARD:
				controller.onRequestDisplayText(DisplayMessage.REMOVE_CARD);
				break;
			case SELECT_ACCOUNT:
				controller.onRequestDisplayText(DisplayMessage.SELECT_ACCOUNT);
				break;
			case TAP_CARD_AGAIN:
				controller.onRequestDisplayText(DisplayMessage.TAP_CARD_AGAIN);
				break;
			case TRANSACTION_TERMINATED:
				controller.onRequestDisplayText(DisplayMessage.TRANSACTION_TERMINATED);
				break;
			case TRY_AGAIN:
				controller.onRequestDisplayText(DisplayMessage.TRY_AGAIN);
				break;
			case TRY_ANOTHER_INTERFACE:
				controller.onRequestDisplayText(DisplayMessage.TRY_ANOTHER_INTERFACE);
				break;
			case USE_CHIP_READER:
				controller.onRequestDisplayText(DisplayMessage.USE_CHIP_READER);
				break;
			case USE_MAG_STRIPE:
				controller.onRequestDisplayText(DisplayMessage.USE_MAG_STRIPE);
				break;
			case WELCOME:
				controller.onRequestDisplayText(DisplayMessage.WELCOME);
				break;
			default:
				break;
		}
	}

	@Override
	public final void onRequestFinalConfirm() {
		controller.onRequestFinalConfirm();
	}

	@Override
	public final void onRequestOnlineProcess(String s) {
		controller.onRequestOnlineProcess(s);
	}

	@Override
	public final void onRequestPinEntry(StatusType transactionStatus) {
		// The transaction status passed in is ignored, and the driver gets a PIN request with no
		// arguments.
		controller.onRequestPinEntry();
	}

	@Override
	public final void onRequestPrint(int value, boolean flag) {
		

	}

	@Override
	public final void onRequestSelectApplication(List appList) {
		// The raw List is cast to ArrayList<String>. The device layer must therefore pass an
		// ArrayList, or the cast throws a ClassCastException. Element types are not checked here.
		controller.onRequestSelectApplication((ArrayList<String>) appList);
	}

	@Override
	public final void onRequestSetAmount() {
		controller.onRequestSetAmount();
	}

	@Override
	public final void onRequestTerminalTime() {
		controller.onRequestTerminalTime();
	}

	@Override
	public final void onRequestVerifyId(String s) {
		controller.onRequestVerifyId(s);
	}

	@Override
	public final void onReturnInfo(Hashtable data) {
	}

	@Override
	public final void onReturnConfirmResult(boolean flag) {

	}

	@Override
	public final void onReturnApduResult(boolean flag, Hashtable tlvDataList) {
		// With no table at all, the driver still gets a result: an empty response and a length of
		// 0.
		if (tlvDataList == null) {
			controller.onReturnApduResult(flag, "", 0);
		} else {
			// A missing "apdu" entry is treated as an empty response, so the length below is 0 and
			// never taken from a null.
			String apduResp = (String)tlvDataList.get("apdu");
			if (apduResp == null) {
				apduResp = "";
			}
			int len = apduResp.length();
			
			// fall back to the response's own length when no usable length is given
			int apduLength;
			// Any exception here falls back to len. That covers a missing key (parseInt of null
			// throws NumberFormatException), non-numeric text, and a value that is not a String.
			// For example, apdu "9000" with no apduLength gives a length of 4, while apduLength
			// "2" is passed on as 2 even though the response is four characters long.
			try {
				apduLength = Integer.parseInt((String) tlvDataList.get("apduLength"));
			} catch (Exception e) {
				apduLength = len;
			}			
			controller.onReturnApduResult(flag, apduResp, apduLength);
		}
	}

	@Override
	public final void onReturnBatchData(String tlvData) {
		controller.onReturnBatchData(tlvData);
	}

	@Override
	public final void onReturnCancelCheckCardResult(boolean flag) {
		controller.onReturnCancelCheckCardResult(flag);
	}

	@Override
	public final void onReturnCapkDetail(DeviceEvent deviceEvent) {
		// One CAPK event is converted and passed on; a null result from the converter would be
		// forwarded as is.
		CapkDetail capkDetail = EventConverter.convert(deviceEvent);
		controller.onReturnCapkDetail(capkDetail);
	}

	@Override
	public final void onReturnCapkList(List deviceEventList) {
		// The converted list keeps the order of the input. An empty input forwards an empty list,
		// and a null input throws a NullPointerException at size(). Every element must be a
		// DeviceEvent, or the cast throws a ClassCastException.
		List<CapkDetail> capkDetailList = new ArrayList<CapkDetail>();
		for (int i=0; i<deviceEventList.size(); i++) {
			CapkDetail capkDetail = EventConverter.convert((DeviceEvent)deviceEventList.get(i));
			capkDetailList.add(capkDetail);
		}
		controller.onReturnCapkList(capkDetailList);
	}

	@Override
	public final void onReturnCapkLocation(String xmlString) {
		controller.onReturnCapkLocation(xmlString);
	}

	@Override
	public final void onReturnCheckCardResult(DataType cardState, Hashtable tlvData) {
		CardDetection result;
		// Only card states with a CardDetection counterpart are forwarded; NO_CARD becomes NONE.
		// KEY_ERROR, USE_ICC_CARD and any unlisted state return without notifying the controller.
		switch (cardState) {
			case BAD_SWIPE:
				result = CardDetection.BAD_SWIPE;
				break;
			case ICC:
				result = CardDetection.ICC;
				break;
			case MAG_HEAD_FAIL:
				result = CardDetection.MAG_HEAD_FAIL;
				break;
			case MCR:
				result = CardDetection.MCR;
				break;
			case NOT_ICC:
				result = CardDetection.NOT_ICC;
				break;
			case NO_CARD:
				result = CardDetection.NONE;
				break;
			case TAP_CARD_DETECTED:
				result = CardDetection.TAP_CARD_DETECTED;
				break;
			case KEY_ERROR:
			case USE_ICC_CARD:
			default:
				return;
		}
		// The card data table is passed on unchanged, including when it is null; this line is
		// reached only for the seven mapped states.
		controller.onReturnCheckCardResultWithData(result, tlvData);
	}

	@Override
	public final void onReturnDeviceInfo(Hashtable data) {
		// The device info table goes to the driver as is; no keys are read or checked here.
		controller.onReturnDeviceInfo(data);
	}

	@Override
	public final void onReturnSetResult(boolean flag) {
		

	}

	@Override
	public final void onReturnEmvCardBalance(boolean flag, String data) {
		controller.onReturnEmvCardBalance(flag, data);
	}

	@Override
	public final void onReturnEmvCardDataResult(boolean s, String mode) {
		controller.onReturnEmvCardDataResult(s, mode);
	}

	@Override
	public final void onReturnEmvCardNumber(String cardNumber) {
		controller.onReturnEmvCardNumber(cardNumber);
	}

	@Override
	public final void onReturnEmvLoadLog(String[] cardData) {
		controller.onReturnEmvLoadLog(cardData);
	}

	@Override
	public final void onReturnEmvReport(String value) {
		controller.onReturnEmvReport(value);
	}

	@Override
	public final void onReturnEmvReportList(Hashtable data) {
		controller.onReturnEmvReportList(data);
	}

	@Override
	public final void onReturnEmvTransactionLog(String[] s) {
		controller.onReturnEmvTransactionLog(s);
	}

	@Override
	public final void onReturnCheckCardMessage(DataType ksn, String data) {
		

	}

	@Override
	public final void onEncryptionReady() {
		

	}

	@Override
	public final void onReturnEnableResult(boolean s) {
		

	}

	@Override
	public final void onReturnEncryptDataResult(boolean flag, Hashtable data) {
		// The encryption result flag and its table are forwarded unchanged, as are the next
		// several key and PIN results.
		controller.onReturnEncryptDataResult(flag, data);
	}

	@Override
	public final void onReturnEncryptPinResult(Hashtable data) {
		controller.onReturnEncryptPinResult(data);
	}

	@Override
	public final void onReturnInjectMasterKeyResult(boolean flag, Hashtable tlvData) {
		controller.onReturnInjectMasterKeyResult(flag, tlvData);
	}

	@Override
	public final void onReturnKeyExchangeResult(boolean flag, Hashtable data) {
		controller.onReturnKeyExchangeResult(flag, data);
	}

	@Override
	public final void onReturnKsn(Hashtable data) {
		controller.onReturnKsn(data);
	}

	@Override
	public final void onReturnResponse(ResponseType resultType, String data) {
		

	}

	@Override
	public final void onReturnEntryResult(ResultType transactionStatus, Hashtable data) {
		

	}

	@Override
	public final void onReturnPowerOffIccResult(boolean flag) {
		controller.onReturnPowerOffIccResult(flag);
	}

	@Override
	public final void onReturnPowerOnIccResult(boolean flag, Hashtable tlvData) {
		// Unlike onReturnApduResult, these reads have no guards. A null table throws a
		// NullPointerException, and a missing or non-numeric "atrLength" throws a
		// NumberFormatException out of this callback, so the driver is not notified.
		String atr = (String)tlvData.get("atr");
		int atrLength = Integer.parseInt((String)tlvData.get("atrLength"));
		String ksn = (String)tlvData.get("ksn");
		
		// The driver's argument order puts the ksn before the atr, which is not the order in which
		// the values are read above.
		controller.onReturnPowerOnIccResult(flag, ksn, atr, atrLength);
	}

	@Override
	public final void onReturnReaderStatus(ReaderStatusType s) {
		

	}

	@Override
	public final void onReturnNfcCardDataResult(CardDataType cardDataType, String data) {
		// NFC card data is reported to the driver through its start-EMV-with-KSN callback: the
		// card data type is converted and the data string is passed unchanged.
		controller.onReturnStartEmvResultWithKsn(EventConverter.convert(cardDataType), data);
	}

	@Override
	public final void onReturnReversalData(String tlvData) {
		controller.onReturnReversalData(tlvData);
	}

	@Override
	public final void onReturnTransactionResult(ConfirmType data) {
		// Each ConfirmType maps to the TransactionResult of the same name, except for the two
		// remapped cases below. A value with no case reaches default and returns, so the driver is
		// not told.
		TransactionResult result;
		switch (data) {
			case APPLICATION_BLOCKED:
				result = TransactionResult.APPLICATION_BLOCKED;
				break;
			case APPROVED:
				result = TransactionResult.APPROVED;
				break;
			case CANCEL:
				result = TransactionResult.CANCEL;
				break;
			case CAPK_FAIL:
				result = TransactionResult.CAPK_FAIL;
				break;
			case CARD_BLOCKED:
				result = TransactionResult.CARD_BLOCKED;
				break;
			case CARD_NOT_SUPPORTED:
				result = TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case CONDITION_NOT_SATISFIED:
				result = TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case DECLINED:
				result = TransactionResult.DECLINED;
				break;
			case DEVICE_ERROR:
				result = TransactionResult.DEVICE_ERROR;
				break;
			case ICC_CARD_REMOVED:
				result = TransactionResult.ICC_CARD_REMOVED;
				break;
			case INVALID_ICC_DATA:
				result = TransactionResult.INVALID_ICC_DATA;
				break;
			case MISSING_MANDATORY_DATA:
				result = TransactionResult.MISSING_MANDATORY_DATA;
				break;
			// The controller has no NOT_ACCEPTED or SELECT_APP_FAIL: they are reported as DECLINED
			// and TERMINATED.
			case NOT_ACCEPTED:
				result = TransactionResult.DECLINED;
				break;
			case SELECT_APP_FAIL:
				result = TransactionResult.TERMINATED;
				break;
			case NOT_ICC:
				result = TransactionResult.NOT_ICC;
				break;
			case NO_EMV_APPS:
				result = TransactionResult.NO_EMV_APPS;
				break;
			case TERMINATED:
				result = TransactionResult.TERMINATED;
				break;
			default:
				return;
		}
		// Each result is sent with a new, empty table, so no transaction data ever reaches the
		// driver through this path.
		controller.onReturnTransactionResult(result, new Hashtable<String, String>());
	}

	@Override
	public final void onReturnUpdateCapkResult(boolean s) {
		controller.onReturnUpdateCapkResult(s);
	}

	@Override
	public final void onReturnStartEmvResult(CardDataType data) {
		// The card data type is converted with the same EventConverter used for NFC results, but
		// no data string goes with it.
		controller.onReturnStartEmvResult(EventConverter.convert(data));
	}

	@Override
	public final void onReturnViposBatchExchangeApduResult(Hashtable tlvData) {
		controller.onReturnViposBatchExchangeApduResult(tlvData);
	}

	@Override
	public final void onReturnViposExchangeApduResult(String sw) {
		
		// The status word string is forwarded unchanged.
		controller.onReturnViposExchangeApduResult(sw);
	}

	@Override
	public final void onSessionStarted() {
		

	}

	@Override
	public final void onSessionStopped() {
		

	}

	@Override
	public final void onBatteryLow(AudioStateType batteryLevel) {
		// Only CRITICALLY_LOW and LOW are forwarded, each as the BatteryLevel of the same name.
		// With no default case, any other level does nothing.
		switch (batteryLevel) {
			case CRITICALLY_LOW:
				controller.onBatteryLow(com.bbpos.callback.EmvSwipeController.BatteryLevel.CRITICALLY_LOW);
				break;
			case LOW:
				controller.onBatteryLow(com.bbpos.callback.EmvSwipeController.BatteryLevel.LOW);
				break;
		}
	}

	@Override
	public final void onNoDeviceDetected() {
		// Forwarded with no state change; unlike the USB failures, emvMode and initData are left
		// as they are.
		controller.onNoDeviceDetected();

	}

	@Override
	public final void onReaderClosed() {
		// Closing the reader only raises the finished flag; the driver is not notified.
		finished = true;

	}

	@Override
	public final void onReaderTimeout() {
		// A timeout is handled the same way as a close: the flag is set and the driver hears
		// nothing.
		finished = true;

	}

	@Override
	public final void onError(ErrorType errorType, String data) {
		// Some error types are dropped on purpose: the Bluetooth and serial start failures,
		// channel buffer full, firmware not supported and illegal state. With no default case, any
		// type not listed here is dropped too. Two types are merged into others: CMD_NOT_SUPPORT
		// is reported as CMD_NOT_AVAILABLE, and WAITING_FOR_DEVICE as DEVICE_BUSY.
		switch (errorType) {
			case BLUETOOTH_PERMISSION_DENIED:
				break;
			case BTV4_NOT_SUPPORTED:
				break;
			case CASHBACK_NOT_SUPPORTED:
				controller.onError(ErrorCode.CASHBACK_NOT_SUPPORTED, data);
				break;
			case CHANNEL_BUFFER_FULL:
				break;
			case CMD_NOT_AVAILABLE:
				controller.onError(ErrorCode.CMD_NOT_AVAILABLE, data);
				break;
			case CMD_NOT_SUPPORT:
				controller.onError(ErrorCode.CMD_NOT_AVAILABLE, data);
				break;
			case COMM_ERROR:
				controller.onError(ErrorCode.COMM_ERROR, data);
				break;
			case COMM_LINK_UNINITIALIZED:
				controller.onError(ErrorCode.COMM_LINK_UNINITIALIZED, data);
				break;
			case CRC_ERROR:
				controller.onError(ErrorCode.CRC_ERROR, data);
				break;
			case DEVICE_BUSY:
				controller.onError(ErrorCode.DEVICE_BUSY, data);
				break;
			case FAIL_TO_START_AUDIO:
				// An audio start failure clears only emvMode and resets the mode. It keeps
				// initData and does not call releaseEmv, unlike the USB failures below.
				EmvSwipeDriver.emvMode = false;
				controller.resetMode();
				controller.onError(ErrorCode.FAIL_TO_START_AUDIO, data);
				break;
			case FAIL_TO_START_BTV2:
				break;
			case FAIL_TO_START_BTV4:
				break;
			case FAIL_TO_START_SERIAL:
				break;
			case FIRMWARE_NOT_SUPPORTED:
				break;
			case ILLEGAL_STATE:
				break;
			case INPUT_INVALID:
				controller.onError(ErrorCode.INPUT_INVALID, data);
				break;
			case INVALID_FUNCTION_IN_CURRENT_MODE:
				controller.onError(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, data);
				break;
			case TIMEOUT:
				controller.onError(ErrorCode.TIMEOUT, data);
				break;
			case UNKNOWN:
				controller.onError(ErrorCode.UNKNOWN, data);
				break;
			case USB_DEVICE_NOT_FOUND:
				// This case, like the two after it, runs the same teardown as onUsbDisconnected,
				// in the same order, before the error reaches the driver.
				EmvSwipeDriver.emvMode = false;
				EmvSwipeDriver.initData = null;
				controller.resetMode();
				controller.releaseEmv();
				controller.onError(ErrorCode.USB_DEVICE_NOT_FOUND, data);
				break;
			case USB_DEVICE_PERMISSION_DENIED:
				EmvSwipeDriver.emvMode = false;
				EmvSwipeDriver.initData = null;
				controller.resetMode();
				controller.releaseEmv();
				controller.onError(ErrorCode.USB_DEVICE_PERMISSION_DENIED, data);
				break;
			case USB_NOT_SUPPORTED:
				EmvSwipeDriver.emvMode = false;
				EmvSwipeDriver.initData = null;
				controller.resetMode();
				controller.releaseEmv();
				controller.onError(ErrorCode.USB_NOT_SUPPORTED, data);
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				controller.onError(ErrorCode.VOLUME_WARNING_NOT_ACCEPTED, data);
				break;
			case WAITING_FOR_DEVICE:
				controller.onError(ErrorCode.DEVICE_BUSY, data);
				break;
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
	public final void onReturnSetDisplayResult(boolean data) {
		
	}

	@Override
	public final void onReturnSettingResult(boolean flag, Hashtable tlvData) {
		

	}

	@Override
	public final void onRequestKeyInput() {
		

	}

	@Override
	public final void onReturnControlResult(boolean data) {
		

	}

	@Override
	public final void onReturnIntegrityCheckResult(boolean result) {
		// The integrity check result is the last event forwarded; every handler after it in the
		// class has an empty body.
		controller.onReturnIntegrityCheckResult(result);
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
	public final void onReturnReadResult(boolean flag, Hashtable tlvData) {
		

	}

	@Override
	public final void onReturnWriteResult(boolean flag, Hashtable Data) {
		

	}

	@Override
	public final void onReturnUpdateResult(boolean flag, Hashtable tlvData) {
		

	}

	@Override
	public final void onReturnVerifyResult(boolean flag, Hashtable tlvData) {
		
	}
}
