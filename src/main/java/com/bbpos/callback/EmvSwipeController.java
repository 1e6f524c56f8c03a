package com.bbpos.callback;

import android.content.Context;

import com.bbpos.wisepad.HexUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The public face of the card reader driver. The driver's body is EmvSwipeDriver; this class adds
 * the public constructor, the types its callers and listeners see, and the calls a
 * BBDeviceController makes on an audio reader it hands over to this driver.
 */
public class EmvSwipeController extends EmvSwipeDriver {

	/**
	 * The driver constructor registers the headset receiver and resets the shared static state, so
	 * a second controller takes over from the first.
	 */
	public EmvSwipeController(Context context, EmvListener listener) {
		super(context, listener);
	}

	/**
	 * Leaves the audio link, as stopAudio does.
	 */
	public void exitDongleMode() {
		stopAudio();
	}

	/**
	 * Stops the links and releases the driver, as releaseDevice does.
	 */
	public void stopDeviceWaitThread() {
		releaseDevice();
	}

	public void queryDeviceInfo() {
		// Reports COMM_LINK_UNINITIALIZED unless the audio link is open. The result arrives
		// through onReturnDeviceInfo.
		startDeviceInfoRead();
	}

	/**
	 * Finds the location of a CAPK from the optional "rid" and "index" entries, each sent as a TLV
	 * (DF824B and 9F22) built by HexUtil.buildTlv; a value it cannot build is INPUT_INVALID.
	 */
	public void readCapk(Hashtable params) {
		// Starts empty, so null params, or params with neither key, send an empty string.
		String tlv = "";
		// The order is fixed, so the rid entry always comes before the index entry in the sent
		// TLV.
		String[][] entries = { { "rid", "DF824B" }, { "index", "9F22" } };
		for (int i = 0; params != null && i < entries.length; i++) {
			Object value = params.get(entries[i][0]);
			if (value != null) {
				String entry = HexUtil.buildTlv(value, entries[i][1]);
				// One value that cannot be built abandons the whole request, and nothing is sent.
				if (entry == null) {
					onError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				tlv += entry;
			}
		}
		// The link and device checks happen only here, after the inputs have been built.
		startFindCapkLocation(tlv);
	}

	/**
	 * Exchanges one APDU with the card, as startApduExchange does.
	 */
	public void setSelection(String apdu) {
		startApduExchange(apdu);
	}

	/**
	 * Runs a batch of APDUs keyed by Integer, as startBatchApdu does.
	 */
	public void setTagTable(Hashtable tagTable) {
		startBatchApdu(tagTable);
	}

	/**
	 * NONE until startAudio or startAudioWithData succeeds. Most operations require AUDIO.
	 */
	public enum AudioMode {
		NONE, AUDIO
	}

	public enum BatteryLevel {
		LOW, CRITICALLY_LOW
	}

	public enum CardDetection {
		NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, TAP_CARD_DETECTED
	}

	public enum CardReaderType {
		SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
	}

	public enum DisplayMessage {
		AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING, CALL_YOUR_BANK,
		CANCEL_OR_ENTER, CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN,
		INCORRECT_PIN, INSERT_CARD, INSERT_OR_SWIPE_CARD, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD,
		INSERT_OR_TAP_CARD, LAST_PIN_TRY, MULTIPLE_CARDS_DETECTED, NOT_ACCEPTED, ONLINE_REQUIRED,
		PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR,
		REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, TAP_CARD_AGAIN,
		TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE,
		WELCOME
	}

	public enum EmvOption {
		START, START_WITH_FORCE_ONLINE
	}

	/**
	 * Reported through onError. COMM_ERROR also wakes a thread waiting in ensureInitialized.
	 */
	public enum ErrorCode {
		CASHBACK_NOT_SUPPORTED, CMD_NOT_AVAILABLE, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR,
		DEVICE_BUSY, FAIL_TO_START_AUDIO, INPUT_INVALID, INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE,
		INVALID_FUNCTION_IN_CURRENT_MODE, TIMEOUT, UNKNOWN, USB_DEVICE_NOT_FOUND,
		USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, VOLUME_WARNING_NOT_ACCEPTED
	}

	/**
	 * The key types of the deprecated key injection. The driver names no value.
	 */
	public enum LegacyInjectType {
	}

	/**
	 * The status of an NFC data exchange. The driver names no value.
	 */
	public enum NfcDataStatus {
	}

	public enum StartEmvResult {
		SUCCESS, FAIL
	}

	public enum TerminalSettingStatus {
		SUCCESS, TAG_NOT_WRITTEN_CORRECTLY, TAG_NOT_ALLOWED_TO_CHANGE
	}

	public enum TransactionResult {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR,
		CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA,
		CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED
	}

	/**
	 * buildTransactionData writes zero amounts for INQUIRY and the stored amounts for every other
	 * type, each followed by its own type byte.
	 */
	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND
	}

	/**
	 * Receives the driver's results and requests, always on the main thread.
	 */
	public interface EmvListener {
		void onWaitingForCard(CardReaderType checkCardMode);

		void onOnlineProcessDataDetected();

		void onBatchDataDetected();

		void onReversalDataDetected();

		void onReturnEncryptPinResult(Hashtable data);

		void onReturnEncryptDataResult(boolean isSuccess, Hashtable data);

		void onReturnCheckCardResult(CardDetection cardStatus, Hashtable decodeData);

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn);

		void onReturnDeviceInfo(Hashtable deviceInfoTable);

		void onReturnCapkList(List capkList);

		void onReturnCapkDetail(CapkDetail capk);

		void onReturnCapkLocation(String location);

		void onReturnUpdateCapkResult(boolean isSuccess);

		void onReturnEmvReportList(Hashtable data);

		void onReturnEmvReport(String emvReport);

		void onReturnTransactionResult(TransactionResult transactionResult, Hashtable data);

		void onReturnBatchData(String tlv);

		void onReturnTransactionLog(String tlv);

		void onReturnReversalData(String tlv);

		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		void onReturnPowerOffIccResult(boolean isSuccess);

		void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);

		void onReturnViposExchangeApduResult(String apdu);

		void onReturnViposBatchExchangeApduResult(Hashtable result);

		void onReturnEmvCardBalance(boolean isSuccess, String tlv);

		void onReturnEmvCardDataResult(boolean isSuccess, String tlv);

		void onReturnEmvCardNumber(String cardNumber);

		void onReturnEmvLoadLog(String[] emvLoadLog);

		void onReturnEmvTransactionLog(String[] emvTransactionLog);

		void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength);

		void onReturnPowerOffNfcResult(boolean isSuccess);

		void onReturnNfcDataExchangeResult(NfcDataStatus nfcDataExchangeStatus, String data, int dataLength);

		void onReturnFelicaCardDataResult(NfcDataStatus nfcDataExchangeStatus, String result);

		void onReturnKsn(Hashtable ksnTable);

		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus);

		void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String tlv);

		void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable data);

		void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data);

		void onReturnIntegrityCheckResult(boolean isSuccess);

		/**
		 * The list size sets the range of the index later passed to selectApplication.
		 */
		void onRequestSelectApplication(ArrayList appList);

		/**
		 * Called only when no transaction type is stored. Otherwise the driver answers the reader
		 * by itself.
		 */
		void onRequestSetAmount();

		void onRequestPinEntry();

		void onRequestVerifyId(String tlv);

		void onRequestCheckServerConnectivity();

		void onRequestOnlineProcess(String tlv);

		void onRequestTerminalTime();

		/**
		 * Never receives ENTER_AMOUNT or ENTER_PIN.
		 */
		void onRequestDisplayText(DisplayMessage displayText);

		void onRequestClearDisplay();

		void onRequestReferProcess(String pan);

		void onRequestAdviceProcess(String tlv);

		void onRequestFinalConfirm();

		void onBatteryLow(BatteryLevel batteryStatus);

		void onNoDeviceDetected();

		void onDevicePlugged();

		void onDeviceUnplugged();

		/**
		 * Called for every reported error. Some codes first notify the OTA controller or wake a
		 * waiting thread.
		 */
		void onError(ErrorCode errorState, String errorMessage);

		void onPowerDown();

		void onUsbConnected();

		void onUsbDisconnected();
	}
}
