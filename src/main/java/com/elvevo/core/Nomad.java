/*
 * Finds and connects a card reader, then turns the reader controller's callbacks into field
 * updates and into tasks posted to the main looper. The constructor obtains the controller with
 * this object as its listener and starts a scan at once, so results arrive without any further
 * call. A scan result either connects the first listed reader whose name matches or goes to a
 * selection task as a list, and a connection posts a card-check task. The card, reversal and
 * EMV-request callbacks record the tap flag, the reversal data or the current step for the posted
 * tasks to read, and the remaining callbacks are empty.
 */
package com.elvevo.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.PrintResult;
import com.bbpos.wisepad.WisePadController.SessionError;
import com.bbpos.wisepad.WisePadController.StartEmvResult;
import com.bbpos.wisepad.WisePadController.TerminalSettingStatus;
import com.bbpos.wisepad.WisePadController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The app core. The host hands it a Context, its terminal and the name of its reader; Nomad finds
 * the reader over Bluetooth through WisePadController, listens to it and reports to the terminal.
 * Its tasks run on the main looper and read Nomad's state when they run.
 */
public class Nomad implements WisePadController.WisePadControllerListener {

	/**
	 * Stage of a transaction as last reported by the reader. The field starts at UNKKNOWN_STEP,
	 * and each request callback below overwrites it without checking the previous stage, so it
	 * holds only the latest request.
	 */
	enum Step {
		UNKKNOWN_STEP,
		WAITING_FOR_CARD,
		SELECT_APPLICATION,
		SET_AMOUNT,
		ONLINE_PROCESS,
		PIN_ENTRY,
	}

	/**
	 * How long a Bluetooth scan for the reader runs, in seconds.
	 */
	static final int SCAN_TIMEOUT = 120;

	final Terminal terminal;
	final WisePadController wisePadController;
	/**
	 * Compared exactly, case included, against each scanned device's name. When it is null no
	 * device matches, so every result list goes to the selection task.
	 */
	final String bluetoothDeviceName;
	/**
	 * Posted tasks run on the main thread, later than the callback that posts them, and see the
	 * fields as they are at that later time.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	Step step = Step.UNKKNOWN_STEP;
	/**
	 * True only when the last check-card result was a tap; any other result, a failed one
	 * included, sets it back to false.
	 */
	boolean tapCard;
	/**
	 * Set by the first name match and never cleared. Once it is set, later scan results skip the
	 * match and all go to the selection task.
	 */
	boolean foundBluetoothDeviceByName;
	/**
	 * Each new reversal replaces the previous one, so a task that was posted earlier but has not
	 * yet run sees the newer value.
	 */
	String reversal;

	/**
	 * The terminal and the name are assigned before getInstance registers this object as listener,
	 * so a callback that arrives during construction already finds them set.
	 */
	public Nomad(Context context, Terminal terminal, String bluetoothDeviceName) {
		this.terminal = terminal;
		this.bluetoothDeviceName = bluetoothDeviceName;
		this.wisePadController = WisePadController.getInstance(context, this);
		// Every name contains the empty filter, so the scan lists every reader in range.
		this.wisePadController.startScan(new String[] { "" }, SCAN_TIMEOUT);
	}

	@Override
	public void onReturnScanResults(List foundDevices) {
		for (Object device : foundDevices) {
			BluetoothDevice bluetoothDevice = (BluetoothDevice) device;
			// Example: with the name "X" and devices named "A", "X", "X", only the second device
			// is connected, and the method returns before posting anything. A device with no name
			// never matches.
			if (!foundBluetoothDeviceByName && bluetoothDeviceName != null && bluetoothDeviceName.equals(bluetoothDevice.getName())) {
				foundBluetoothDeviceByName = true;
				wisePadController.connect(bluetoothDevice);
				return;
			}
		}
		// The task gets a copy of the list, so it does not share the controller's list. An empty
		// scan result still posts the task.
		handler.post(new SelectBluetoothTask(this, new ArrayList(foundDevices)));
	}

	@Override
	public void onConnected(BluetoothDevice bluetoothDevice) {
		// The card check is posted rather than run here, so it runs on the main thread as a task
		// of its own.
		handler.post(new CheckCardTask(this));
	}

	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {
		// The step is set before the prompt task is posted, so the task reads WAITING_FOR_CARD
		// when it runs.
		step = Step.WAITING_FOR_CARD;
		handler.post(new CardPromptTask(this));
	}

	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		tapCard = checkCardResult == CheckCardResult.TAP_CARD_DETECTED;
	}

	@Override
	public void onReturnReversalData(String tlv) {
		// The data is stored before the task is posted because the task gets only this object and
		// reads the reversal from the field.
		reversal = tlv;
		handler.post(new ReversalTask(this));
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
		// This callback and the three after it only record the stage; their arguments are not kept
		// and no task is posted.
		step = Step.SELECT_APPLICATION;
	}

	@Override
	public void onRequestSetAmount() {
		step = Step.SET_AMOUNT;
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
		step = Step.ONLINE_PROCESS;
	}

	@Override
	public void onRequestPinEntry(PinEntrySource pinEntrySource) {
		step = Step.PIN_ENTRY;
	}

	/**
	 * From here down the callbacks have empty bodies: those events, disconnects, scan timeouts and
	 * errors included, change no field and post no task.
	 */
	@Override
	public void onWaitingReprintOrPrintNext() {}

	@Override
	public void onDisconnected() {}

	@Override
	public void onScanStopped() {}

	@Override
	public void onScanTimeout() {}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {}

	@Override
	public void onReturnStartEmvResult(StartEmvResult startEmvResult, String ksn) {}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {}

	@Override
	public void onReturnEmvTransactionLog(String[] transactionLogs) {}

	@Override
	public void onReturnEmvLoadLog(String[] dataList) {}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult) {}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> data) {}

	@Override
	public void onReturnBatchData(String tlv) {}

	@Override
	public void onReturnTransactionLog(String tlv) {}

	@Override
	public void onReturnAmountConfirmResult(boolean isSuccess) {}

	@Override
	public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> data) {}

	@Override
	public void onReturnPrintResult(PrintResult printResult) {}

	@Override
	public void onReturnAmount(Hashtable<String, String> data) {}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {}

	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String tagValue) {}

	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess) {}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {}

	@Override
	public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {}

	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String tlv) {}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {}

	@Override
	public void onReturnEmvCardNumber(String cardNumber) {}

	@Override
	public void onReturnMagStripeCardNumber(CheckCardResult checkCardResult, String cardNumber) {}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {}

	@Override
	public void onReturnViposExchangeApduResult(String apdu) {}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {}

	@Override
	public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {}

	@Override
	public void onRequestCheckServerConnectivity() {}

	@Override
	public void onRequestTerminalTime() {}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {}

	@Override
	public void onRequestClearDisplay() {}

	@Override
	public void onRequestReferProcess(String pan) {}

	@Override
	public void onRequestAdviceProcess(String tlv) {}

	@Override
	public void onRequestFinalConfirm() {}

	@Override
	public void onRequestVerifyID(String tlv) {}

	@Override
	public void onRequestInsertCard() {}

	@Override
	public void onRequestPrintData(int index, boolean isReprint) {}

	@Override
	public void onPrintDataCancelled() {}

	@Override
	public void onPrintDataEnd() {}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {}

	@Override
	public void onAudioDeviceNotFound() {}

	@Override
	public void onDevicePlugged() {}

	@Override
	public void onDeviceUnplugged() {}

	@Override
	public void onError(Error errorState, String errorMessage) {}

	@Override
	public void onReturnEncryptPinResult(Hashtable<String, String> data) {}

	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {}

	@Override
	public void onRequestPanConfirm() {}

	@Override
	public void onReturnCAPKDetail(CAPK capk) {}

	@Override
	public void onReturnCAPKList(List capkList) {}

	@Override
	public void onReturnCAPKLocation(String location) {}

	@Override
	public void onReturnEmvReport(String tlv) {}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> data) {}

	@Override
	public void onReturnPanConfirmResult(boolean isSuccess) {}

	@Override
	public void onReturnUpdateCAPKResult(boolean isSuccess) {}

	@Override
	public void onSessionError(SessionError sessionError, String errorMessage) {}

	@Override
	public void onSessionInitialized() {}

	@Override
	public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, String> data) {}

	@Override
	public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, String> data) {}

	@Override
	public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, String> data) {}

	@Override
	public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, String> data) {}
}
