/*
 * Each method passes one audio reader event on to a single BBDeviceController method, or drops it
 * with an empty body. EmvSwipeController enums are converted by EnumMapper and CAPK records by
 * EventConverter on the way. The adapter keeps only the controller it was built with and the done
 * flag, so the controller sees events in the order they arrive. Device info is the one event whose
 * route depends on shared state: AudioRouter.otaDeviceInfo chooses between the OTA path and the
 * ordinary listener result. Results that carry several scalar values are packed into a new table
 * of strings first.
 */
package com.bbpos.device;

import com.bbpos.callback.CapkDetail;
import com.bbpos.callback.EmvSwipeController;
import com.bbpos.callback.EventConverter;
import com.bbpos.device.BBDeviceController.StatusType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The listener of an audio reader that BBDeviceController hands over to an EmvSwipeController
 * (its audioDevice): it passes each result and request on to the controller's event methods,
 * converting the enums on the way; done tells sendDataBlocking the reader is up. Events the
 * controller has no method for are dropped. The device info the OTA controller asked for
 * (getOtaDeviceInfo) goes to it instead, with isNewProtocol "false" added.
 */
final class EmvSwipeEventAdapter implements EmvSwipeController.EmvListener {

	/**
	 * Set once in the constructor; every forwarded event goes to this controller and no other.
	 */
	private final BBDeviceController controller;

	/**
	 * Set when the reader's link is up: the driver's audio link started (SendDataTask), or a USB
	 * link reported connected; sendDataBlocking waits for it.
	 */
	volatile boolean done = false;

	EmvSwipeEventAdapter(BBDeviceController controller) {
		this.controller = controller;
	}

	public final void onWaitingForCard(EmvSwipeController.CardReaderType checkCardMode) {
		controller.onCheckCardModeChanged(EnumMapper.toCheckCardModeType(checkCardMode));
	}

	public final void onOnlineProcessDataDetected() {
		controller.onOnlineProcessDataDetected();
	}

	public final void onBatchDataDetected() {
		controller.onBatchDataDetected();
	}

	public final void onReversalDataDetected() {
		controller.onReversalDataDetected();
	}

	public final void onReturnEncryptPinResult(Hashtable data) {
		controller.onHashtableResultD(data);
	}

	public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable data) {
		controller.onBooleanHashtableResultB(isSuccess, data);
	}

	/**
	 * A NONE detection becomes NO_CARD; any other constant maps by name, and one with no DataType
	 * of the same name arrives as null.
	 */
	public final void onReturnCheckCardResult(EmvSwipeController.CardDetection cardStatus, Hashtable decodeData) {
		controller.onDataTypeResult(EnumMapper.toDataType(cardStatus), decodeData);
	}

	public final void onReturnCancelCheckCardResult(boolean isSuccess) {
		controller.onBooleanResultB(isSuccess);
	}

	public final void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String ksn) {
		controller.onCardDataString(EnumMapper.toCardDataType(startEmvResult), ksn);
	}

	public final void onReturnDeviceInfo(Hashtable deviceInfoTable) {
		// The flag is read here but not cleared here, so every device info report goes to OTA for
		// as long as AudioRouter keeps it set.
		if (AudioRouter.otaDeviceInfo) {
			// Writes into the reader's own table, not a copy, so the added key is also there for
			// anything else holding that table.
			deviceInfoTable.put("isNewProtocol", "false");
			ResponseDispatcher.toOta(controller, null, deviceInfoTable);
		} else {
			controller.onHashtableResultB(deviceInfoTable);
		}
	}

	public final void onReturnCapkList(List capkList) {
		// A null list from the reader becomes an empty list, so the controller never receives null
		// here; with three CapkDetail entries it gets three converted records in the same order.
		List deviceEvents = new ArrayList();
		if (capkList != null) {
			for (int i = 0; i < capkList.size(); i++) {
				// Each element must be a CapkDetail; any other element type throws
				// ClassCastException and nothing is forwarded.
				deviceEvents.add(EventConverter.toCapk((CapkDetail) capkList.get(i)));
			}
		}
		controller.onListResult(deviceEvents);
	}

	public final void onReturnCapkDetail(CapkDetail capk) {
		controller.onDeviceEvent(EventConverter.toCapk(capk));
	}

	public final void onReturnCapkLocation(String location) {
		controller.onStringResultD(location);
	}

	public final void onReturnUpdateCapkResult(boolean isSuccess) {
		controller.onBooleanResultJ(isSuccess);
	}

	public final void onReturnEmvReportList(Hashtable data) {
		controller.onHashtableResultC(data);
	}

	public final void onReturnEmvReport(String emvReport) {
		controller.onReturnEmvReport(emvReport);
	}

	public final void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable data) {
		// Only the result is converted and passed on; the data table that comes with it is not
		// forwarded.
		controller.onConfirmResult(EnumMapper.toConfirmType(transactionResult));
	}

	public final void onReturnBatchData(String tlv) {
		controller.onStringResult(tlv);
	}

	/**
	 * Transaction log events end here; nothing reaches the controller.
	 */
	public final void onReturnTransactionLog(String tlv) {
	}

	public final void onReturnReversalData(String tlv) {
		controller.onStringResultG(tlv);
	}

	/**
	 * The values go into the table under the keys the listener reads them from: ksn, atr and
	 * atrLength.
	 */
	public final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		// A null ksn or atr leaves its key out, because Hashtable rejects null values; atrLength
		// is always present as decimal text, for example 12 becomes "12".
		Hashtable<String, String> data = new Hashtable<String, String>();
		if (ksn != null) {
			data.put("ksn", ksn);
		}
		if (atr != null) {
			data.put("atr", atr);
		}
		data.put("atrLength", String.valueOf(atrLength));
		controller.onBooleanHashtableResultF(isSuccess, data);
	}

	public final void onReturnPowerOffIccResult(boolean isSuccess) {
		controller.onBooleanResultI(isSuccess);
	}

	/**
	 * The values go into the table under the keys the listener reads them from: apdu and
	 * apduLength.
	 */
	public final void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
		// A null apdu leaves its key out for the same reason; apduLength is always present, for
		// example 0 becomes "0".
		Hashtable<String, String> data = new Hashtable<String, String>();
		if (apdu != null) {
			data.put("apdu", apdu);
		}
		data.put("apduLength", String.valueOf(apduLength));
		controller.onBooleanHashtableResult(isSuccess, data);
	}

	public final void onReturnViposExchangeApduResult(String apdu) {
		controller.onStringResultH(apdu);
	}

	public final void onReturnViposBatchExchangeApduResult(Hashtable result) {
		controller.onHashtableResultF(result);
	}

	public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
		controller.onBooleanStringResult(isSuccess, tlv);
	}

	public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
		controller.onBooleanStringResultB(isSuccess, tlv);
	}

	public final void onReturnEmvCardNumber(String cardNumber) {
		controller.onStringResultE(cardNumber);
	}

	public final void onReturnEmvLoadLog(String[] emvLoadLog) {
		controller.onStringArrayResult(emvLoadLog);
	}

	public final void onReturnEmvTransactionLog(String[] emvTransactionLog) {
		controller.onStringArrayResultB(emvTransactionLog);
	}

	/**
	 * The NFC and Felica results (this method and the next three) are not forwarded.
	 */
	public final void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength) {
	}

	public final void onReturnPowerOffNfcResult(boolean isSuccess) {
	}

	public final void onReturnNfcDataExchangeResult(EmvSwipeController.NfcDataStatus nfcDataExchangeStatus, String data, int dataLength) {
	}

	public final void onReturnFelicaCardDataResult(EmvSwipeController.NfcDataStatus nfcDataExchangeStatus, String result) {
	}

	public final void onReturnKsn(Hashtable ksnTable) {
		controller.onHashtableResultE(ksnTable);
	}

	public final void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {
		// Updating a setting and reading one both reach onParamStringResult; an update passes an
		// empty string where a read passes the TLV it got back.
		controller.onParamStringResult(EnumMapper.toParamType(terminalSettingStatus), "");
	}

	public final void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String tlv) {
		controller.onParamStringResult(EnumMapper.toParamType(terminalSettingStatus), tlv);
	}

	public final void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable data) {
		controller.onBooleanHashtableResultC(isSuccess, data);
	}

	public final void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data) {
		controller.onBooleanHashtableResultD(isSuccess, data);
	}

	public final void onReturnIntegrityCheckResult(boolean isSuccess) {
		controller.onBooleanResultG(isSuccess);
	}

	/**
	 * The application list goes the same way as a WisePadController's, with the flag false.
	 */
	public final void onRequestSelectApplication(ArrayList appList) {
		controller.onRequestSelectApplication(appList, false);
	}

	public final void onRequestSetAmount() {
		controller.onRequestSetAmount();
	}

	/**
	 * The audio reader asks for the PIN without a source; it is entered on the phone.
	 */
	public final void onRequestPinEntry() {
		controller.onRequestPinEntry(StatusType.PHONE);
	}

	public final void onRequestVerifyId(String tlv) {
		controller.onRequestVerifyId(tlv);
	}

	/**
	 * No connectivity request reaches the controller, so nothing answers it from here.
	 */
	public final void onRequestCheckServerConnectivity() {
	}

	public final void onRequestOnlineProcess(String tlv) {
		controller.onRequestOnlineProcess(tlv);
	}

	public final void onRequestTerminalTime() {
		controller.onRequestTerminalTime();
	}

	public final void onRequestDisplayText(EmvSwipeController.DisplayMessage displayText) {
		controller.onModeEvent(EnumMapper.toModeEvent(displayText));
	}

	public final void onRequestClearDisplay() {
		controller.onRequestClearDisplay();
	}

	/**
	 * Refer and advice requests are dropped the same way.
	 */
	public final void onRequestReferProcess(String pan) {
	}

	public final void onRequestAdviceProcess(String tlv) {
	}

	public final void onRequestFinalConfirm() {
		controller.onRequestFinalConfirm();
	}

	public final void onBatteryLow(EmvSwipeController.BatteryLevel batteryStatus) {
		controller.onBatteryLow(EnumMapper.toAudioStateType(batteryStatus));
	}

	/**
	 * A missing reader is reported to the controller as waiting for a device.
	 */
	public final void onNoDeviceDetected() {
		controller.onWaitingForDevice();
	}

	/**
	 * Plug and unplug events from the audio reader are not forwarded.
	 */
	public final void onDevicePlugged() {
	}

	public final void onDeviceUnplugged() {
	}

	public final void onError(EmvSwipeController.ErrorCode errorState, String errorMessage) {
		// A null code reaches the controller as null; any code with no matching ErrorType reaches
		// it as UNKNOWN.
		controller.onErrorEvent(EnumMapper.toErrorType(errorState), errorMessage);
	}

	public final void onPowerDown() {
		// A power-down from the reader is reported as a connection reset.
		controller.onConnectionReset();
	}

	/**
	 * Marks the waiter done before the controller hears of the connection.
	 */
	public final void onUsbConnected() {
		// Being volatile, this write is seen by the thread in sendDataBlocking without a lock.
		done = true;
		controller.onUsbConnected();
	}

	public final void onUsbDisconnected() {
		// Disconnecting leaves done as it is.
		controller.onUsbDisconnected();
	}
}
