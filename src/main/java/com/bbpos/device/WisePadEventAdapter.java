/*
 * Receives every WisePadController listener callback and relays many of them to the
 * BBDeviceController given at construction, usually converting WisePad enum values through
 * EnumMapper into the controller's own types first. Callbacks with no counterpart have empty
 * bodies, so those events are dropped silently. The server-connectivity request is the one
 * callback answered directly through the controller's static wisePadController rather than
 * forwarded. The adapter keeps no state beyond the controller reference, so the controller sees
 * events in exactly the order the WisePad library delivers them.
 */
package com.bbpos.device;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class WisePadEventAdapter implements WisePadController.WisePadControllerListener {

    /**
     * Target of every forwarded callback; assigned once in the constructor and never replaced.
     */
    private BBDeviceController bridge;


    protected WisePadEventAdapter(BBDeviceController deviceController) {
        bridge = deviceController;
    }


    @Override
    public final void onWaitingForCard(final WisePadController.CheckCardMode checkCardMode) {
        // The WisePad card mode is translated by EnumMapper before reaching the controller.
        bridge.onCheckCardModeChanged(EnumMapper.toCheckCardModeType(checkCardMode));
    }


    /**
     * Reprint prompts, scan results, disconnection, scan stop and scan timeout all have empty
     * bodies, so the controller is never told about them here.
     */
    @Override
    public final void onWaitingReprintOrPrintNext() {}

    @Override
    public final void onReturnScanResults(List returnBlueToothDevList) {}

    @Override
    public final void onConnected(BluetoothDevice bluetoothDevice) {
        // getType exists only from API 18, so on older systems, or where the Bluetooth LE feature
        // is missing, every device takes the classic path. Otherwise only DEVICE_TYPE_LE goes to
        // onBluetoothLeConnected; for example a dual-mode headset reporting DEVICE_TYPE_DUAL, or
        // one reporting DEVICE_TYPE_UNKNOWN, is treated as classic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                bridge.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if(bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                bridge.onBluetoothConnected(bluetoothDevice);
            }else if(bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_LE){
                bridge.onBluetoothLeConnected(bluetoothDevice);
            }else if(bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_DUAL){
                bridge.onBluetoothConnected(bluetoothDevice);
            }else if(bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_UNKNOWN){
                bridge.onBluetoothConnected(bluetoothDevice);
            }
        } else {
            bridge.onBluetoothConnected(bluetoothDevice);
        }
    }

    @Override
    public final void onDisconnected() {}

    @Override
    public final void onScanStopped() {}

    @Override
    public final void onScanTimeout() {}

    @Override
    public final void onReturnCheckCardResult(WisePadController.CheckCardResult bbposCheckCardResult, Hashtable<String, String> decodeData) {
        // The check-card result is mapped to the controller's data type, while the decoded-field
        // table is passed along untouched.
        bridge.onDataTypeResult(EnumMapper.toDataType(bbposCheckCardResult), decodeData);
    }

    @Override
    public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        // The cancel outcome is passed through as is, with no mapping.
        bridge.onBooleanResultB(isSuccess);
    }

    @Override
    public final void onReturnStartEmvResult(WisePadController.StartEmvResult result, String cardType) {
        // Only the mapped start result is forwarded; the cardType string is dropped.
        bridge.onReturnStartEmvResult(EnumMapper.toCardDataType(result));
    }

    @Override
    public final void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        bridge.onHashtableResultB(deviceInfoData);
    }

    /**
     * Transaction and load logs are ignored, as is the deprecated one-argument transaction result;
     * only the two-argument overload below forwards.
     */
    @Override
    public final void onReturnEmvTransactionLog(String[] emvTransactionLog) {}

    @Override
    public final void onReturnEmvLoadLog(String[] emvLoadLog) {}

    @Override
    @Deprecated
    public final void onReturnTransactionResult(WisePadController.TransactionResult transactionResult) {}

    @Override
    public final void onReturnTransactionResult(WisePadController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
        // The decodeData table is dropped; the controller receives only the mapped transaction
        // result.
        bridge.onConfirmResult(EnumMapper.toConfirmType(transactionResult));
    }

    @Override
    public final void onReturnBatchData(String transactionLog) {
        // Batch and reversal data are forwarded as plain strings through two separate controller
        // methods.
        bridge.onStringResult(transactionLog);
    }

    @Override
    @Deprecated
    public final void onReturnTransactionLog(String s) {}

    @Override
    public final void onReturnReversalData(String messageData) {
        bridge.onStringResultG(messageData);
    }

    @Override
    public final void onReturnAmountConfirmResult(boolean isSuccess) {
        bridge.onBooleanResult(isSuccess);
    }

    @Override
    public final void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult, Hashtable<String, String> data) {
        // The PIN outcome is mapped while the accompanying data table is forwarded unchanged.
        bridge.onResultHashtable(EnumMapper.toResultType(pinEntryResult), data);
    }

    @Override
    public final void onReturnPrintResult(WisePadController.PrintResult printResult) {
        bridge.onReaderStatus(EnumMapper.toReaderStatusType(printResult));
    }

    @Override
    public final void onReturnAmount(Hashtable<String,String> amountData) {
        bridge.onHashtableResult(amountData);
    }

    @Override
    public final void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus status) {
        // An update carries no index, so an empty string fills that slot, letting one controller
        // method serve both the update result and the read result below.
        bridge.onParamStringResult(EnumMapper.toParamType(status), "");
    }

    @Override
    public final void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus, String index) {
        bridge.onParamStringResult(EnumMapper.toParamType(terminalSettingStatus), index);
    }

    @Override
    public final void onReturnEnableInputAmountResult(boolean isSuccess) {
        bridge.onBooleanResultE(isSuccess);
    }

    @Override
    public final void onReturnDisableInputAmountResult(boolean isSuccess) {
        bridge.onBooleanResultC(isSuccess);
    }

    @Override
    public final void onReturnPhoneNumber(WisePadController.PhoneEntryResult phoneEntryResult, String phoneNumber) {
        // The entry outcome is mapped; the entered number itself passes through unchanged.
        bridge.onResponseResult(EnumMapper.toResponseType(phoneEntryResult), phoneNumber);
    }

    @Override
    public final void onReturnEmvCardBalance(boolean isSuccess, String balance) {
        bridge.onBooleanStringResult(isSuccess, balance);
    }

    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String result) {
        bridge.onBooleanStringResultB(isSuccess, result);
    }

    @Override
    public final void onReturnEmvCardNumber(String cardNumber) {
        bridge.onStringResultE(cardNumber);
    }

    @Override
    public final void onReturnMagStripeCardNumber(WisePadController.CheckCardResult bbposCheckCardResult, String cardNumber) {
        bridge.onDataTypeStringResult(EnumMapper.toDataType(bbposCheckCardResult), cardNumber);
    }

    @Override
    public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
        bridge.onBooleanHashtableResultB(isSuccess, data);
    }

    /**
     * APDU exchange and ICC power results all have empty bodies, so none of these reach the
     * controller.
     */
    @Override
    public final void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> exchangeApduResult) {}

    @Override
    public final void onReturnViposExchangeApduResult(String exchangeApduResult) {}

    @Override
    public final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {}

    @Override
    public final void onReturnPowerOffIccResult(boolean isSuccess) {}

    @Override
    public final void onReturnApduResult(boolean isSuccess, String apduResponse, int apduResponseLength) {}

    @Override
    public final void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResponse) {}

    @Override
    public final void onRequestSelectApplication(final ArrayList<String> appList) {
        // The application list is forwarded with the flag fixed to false.
        bridge.onRequestSelectApplication(appList, false);
    }

    @Override
    public final void onRequestSetAmount() {
        bridge.onRequestSetAmount();
    }

    @Override
    public final void onRequestPinEntry(WisePadController.PinEntrySource pinEntrySource) {
        bridge.onRequestPinEntry(EnumMapper.toStatusType(pinEntrySource));
    }

    @Override
    public final void onRequestCheckServerConnectivity() {
        // Replies at once with true without checking any connection; the static wisePadController
        // must already be assigned or this throws a NullPointerException.
        BBDeviceController.wisePadController.sendServerConnectivity(true);
    }

    @Override
    public final void onRequestOnlineProcess(String tlv) {
        bridge.onRequestOnlineProcess(tlv);
    }

    @Override
    public final void onRequestTerminalTime() {
        bridge.onRequestTerminalTime();
    }

    @Override
    public final void onRequestDisplayText(WisePadController.DisplayText displayText) {
        // The requested display text is converted into a mode event for the controller.
        bridge.onModeEvent(EnumMapper.toModeEvent(displayText));
    }

    @Override
    public final void onRequestClearDisplay() {
        bridge.onRequestClearDisplay();
    }

    /**
     * The deprecated refer and advice requests are dropped.
     */
    @Override
    @Deprecated
    public final void onRequestReferProcess(String s) {}

    @Override
    @Deprecated
    public final void onRequestAdviceProcess(String tlv) {}

    @Override
    public final void onRequestFinalConfirm() {
        bridge.onRequestFinalConfirm();
    }

    @Override
    public final void onRequestVerifyID(String reason) {
        bridge.onRequestVerifyId(reason);
    }

    @Override
    @Deprecated
    public final void onRequestInsertCard() {
        // The only deprecated callback still acted on: an insert-card request is reported as the
        // INSERT check-card mode.
        bridge.onCheckCardModeChanged(BBDeviceController.CheckCardModeType.INSERT);
    }

    @Override
    public final void onRequestPrintData(int index, boolean isReversal) {
        // The print-data index and reversal flag are passed through unchanged.
        bridge.onVolumeChanged(index, isReversal);
    }

    @Override
    public final void onPrintDataCancelled() {
        bridge.onPrintDataCancelled();
    }

    @Override
    public final void onPrintDataEnd() {
        bridge.onPrintDataEnd();
    }

    @Override
    public final void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {
        // Battery status is translated with the audio-state mapping before forwarding.
        bridge.onBatteryLow(EnumMapper.toAudioStateType(batteryStatus));
    }

    @Override
    public final void onAudioDeviceNotFound() {
        // A missing audio device is reported to the controller as waiting for a device; plug and
        // unplug events below are ignored.
        bridge.onWaitingForDevice();
    }

    @Override
    public final void onDevicePlugged() {}

    @Override
    public final void onDeviceUnplugged() {}

    @Override
    public final void onError(WisePadController.Error errorState, String message) {
        // The error state is mapped while its message string is kept as is.
        bridge.onErrorEvent(EnumMapper.toErrorType(errorState), message);
    }

    /**
     * This and every callback after it, covering PIN encryption, session keys, CAPK, EMV reports,
     * sessions and GPRS or WiFi settings, has an empty body, so none of them reach the controller.
     */
    @Override
    public final void onReturnEncryptPinResult(Hashtable<String, String> decodeData) {
    }

	@Override
	public final void onReturnInjectSessionKeyResult(boolean isSuccess,
			Hashtable<String, String> data) {
	}

    @Override
    public final void onRequestPanConfirm() {
    }

    @Override
    public final void onReturnCAPKDetail(CAPK capk) {
    }

    @Override
    public final void onReturnCAPKList(List list) {
    }

    @Override
    public final void onReturnCAPKLocation(String s) {
    }

    @Override
    public final void onReturnEmvReport(String s) {
    }

    @Override
    public final void onReturnEmvReportList(Hashtable<String, String> Hashtable) {
    }

    @Override
    public final void onReturnPanConfirmResult(boolean b) {
    }

    @Override
    public final void onReturnUpdateCAPKResult(boolean b) {
    }

    @Override
    public final void onSessionError(WisePadController.SessionError sessionError, String s) {
    }

    @Override
    public final void onSessionInitialized() {
    }

	@Override
	public final void onReturnReadGprsSettingsResult(boolean isSuccess,
			Hashtable<String, String> gprsSettingsData) {
	}

	@Override
	public final void onReturnReadWiFiSettingsResult(boolean isSuccess,
			Hashtable<String, String> wifiSettingsData) {
	}

	@Override
	public final void onReturnUpdateGprsSettingsResult(boolean isSuccess,
			Hashtable<String, String> gprsSettingsData) {
	}

	@Override
	public final void onReturnUpdateWiFiSettingsResult(boolean isSuccess,
			Hashtable<String, String> wifiSettingsData) {
	}
}
