/*
 * Gives an Android app one controller for a card reader, reached over the audio jack, Bluetooth
 * Classic or LE, a serial port or USB. Most public commands check first for a WisePadController
 * bridge. If there is one, they either hand the call to it, mapping enum values, or report
 * CMD_NOT_SUPPORT; otherwise they call checkNotDeleted and forward to the AudioRouter. Link and
 * reader events come back through the controller's on* methods, each of which posts a task to a
 * Handler made on the constructing thread. Links open only while the router's mode is NONE, and
 * closeLink or the stop methods tear them down. releaseConnection restores the music volume and
 * nulls the headset receiver, after which checkNotDeleted throws.
 */
package com.bbpos.device;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.wisepad.HexUtil;
import com.bbpos.wisepad.TlvParser;
import com.bbpos.wisepad.WisePadController;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * 外设管理层, 主要管理和外设之间的连接和数据传输.
 */

public final class BBDeviceController {

	/**
	 * Records which settings family the last settings command targeted. startGprsMode and
	 * startGprsConfig set GPRS, startWifiMode and startWifiConfig set WIFI, and
	 * readTerminalSetting and updateTerminalSetting reset it to GENERAL. Each sets it just before
	 * calling the router, and only on the router path.
	 */
	protected ConnectionType connectionType = ConnectionType.GENERAL;
	protected Context context;
	/**
	 * Music stream level read once in the constructor, before any adjustVolume call, so
	 * releaseConnection can put it back. Changes the user makes in between are overwritten on
	 * release.
	 */
	private int originalVolume = 0;
	EventListener listener;
	AudioRouter commandRouter;
	protected BluetoothConnector bluetoothConnector;

	private UsbHandler usbHandler;
	private SerialLinkManager serialHandler;
	/**
	 * These four are static. The first controller to reach initNativeLibraries or startSerialMode
	 * builds them with a DeviceHandle and PosCallback bound to itself. Later controllers reuse
	 * those same objects rather than building new ones.
	 */
	private static GpioMonitor serialPortWrapper;
	private static DeviceHandle serialPortListener;
	private static PosController posController;
	private static PosCallback posCallback;
	/**
	 * Also serves as the released flag: releaseConnection sets it to null and checkNotDeleted
	 * throws when it is null, so the constructor must assign it before any guarded call.
	 */
	private HeadsetReceiver headsetReceiver;
	/**
	 * Last value passed to setAudioActive; only a change from false to true re-applies the volume.
	 */
	boolean audioActive = false;
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread running the
	 * constructor, which must have one. Every posted task, and so every listener callback, runs on
	 * that thread.
	 */
	Handler handler = new Handler();
	/**
	 * Static and volatile because sendDataBlocking and waitForWisePad spin on these fields from
	 * the calling thread; a write made on another thread must become visible to those loops.
	 */
	protected static volatile com.bbpos.callback.AudioDevice audioDevice;
	/**
	 * While non-null, most public commands go to this bridge or answer CMD_NOT_SUPPORT instead of
	 * using commandRouter. The Bluetooth disconnect handlers set it to null only when its link
	 * mode matches theirs.
	 */
	protected static volatile WisePadController wisePadController;

	/**
	 * 创建对象.
	 * 
	 * @param context
	 *            (context) : 应用程序上下文
	 * @param listener
	 *            (EventListener) : 事件监听器
	 */
	public BBDeviceController(Context context, EventListener listener) {
		// Keeps the application context, which lives as long as the process, for the receiver
		// registration and system services below. BluetoothConnector and UsbHandler are handed the
		// context argument as it was passed.
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.commandRouter = new AudioRouter(this);
		this.bluetoothConnector = new BluetoothConnector(context, this);
		this.serialHandler = new SerialLinkManager(this);
		this.usbHandler = new UsbHandler(context, this);
		// Config.controller is static, so the most recently built controller replaces any earlier
		// one there.
		Config.controller = this;
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// Saved before anything in this class changes the music volume, for releaseConnection to
		// restore.
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		this.headsetReceiver = new HeadsetReceiver(this);
		// Registered for ACTION_HEADSET_PLUG on the application context; releaseConnection
		// unregisters it.
		this.context.registerReceiver(this.headsetReceiver, filter);
		// Must come after headsetReceiver is assigned. initializeDevice calls checkNotDeleted,
		// which would otherwise throw IllegalStateException from the constructor.
		initializeDevice();
	}
	
	
	/**
	 * Guards the router path after releaseConnection; a null headsetReceiver is the only released
	 * marker this class uses.
	 */
	private void checkNotDeleted() {
		if (headsetReceiver == null) {
			throw new IllegalStateException("BBDeviceController has been deleted already");
		}
	}

	/**
	 * Sets the music stream to the level a given phone model needs for the audio link. When the
	 * level read back differs from the level set, a retry task is posted on the handler.
	 */
	final void adjustVolume() { // 调整音量
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// This model is muted first but still falls through to the chain below, so without
		// delayedVolumeMode it ends at the maximum minus Config.volumeOffset.
		if (Build.MODEL.equalsIgnoreCase("MI 1SC")) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		}
		// With delayedVolumeMode on, the setting is left to a task run 300 ms later, and no level
		// is set here apart from the mute above.
		if (Config.delayedVolumeMode) {
			handler.postDelayed(new DelayedVolumeTask(this, audioManager), 300);
			return;
		} else if (Build.MODEL.equalsIgnoreCase("vivo S11t")) {
			// This model is driven to zero; if the level read back is still not zero, a retry task
			// is posted and the method returns.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
				handler.post(new MuteVolumeRetryTask(this, audioManager));
				return;
			}
		} else {
			// The target is the maximum minus Config.volumeOffset. For example, a maximum of 15
			// and an offset of 2 ask for 13, and a read-back other than 13 posts a retry task.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - Config.volumeOffset, 0);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - Config.volumeOffset) {
				handler.post(new MaxVolumeRetryTask(this, audioManager));
				return;
			}
		}

	}

	/**
	 * Blocks the caller until the posted send has finished, so it must not run on the handler's
	 * own thread: the posted task could never run while that thread sleeps in the loop.
	 */
	protected final void sendDataBlocking(byte[] data) {
		// Holds the completion flag; the loop below ends only when its done field is true and
		// audioDevice is non-null.
		EmvSwipeEventAdapter waiter = new EmvSwipeEventAdapter(this);	
		handler.post(new SendDataTask(this, waiter, data));	
		// Polls every 10 ms with no timeout. An interrupt is printed and swallowed, so the wait
		// simply goes on.
		while (audioDevice == null || !waiter.done)	{	
			try {  		
				Thread.sleep(10); 
			} catch (InterruptedException e) { 
				e.printStackTrace();	
			} 
		}
		// A further fixed 500 ms pause after completion before control returns to the caller.
		try {	
			Thread.sleep(500); 
		} catch (InterruptedException e) { 
			e.printStackTrace(); 
		}
	}

	/**
	 * Same blocking pattern as sendDataBlocking: it posts the bridge connect task, then spins in
	 * 10 ms steps with no timeout until wisePadController is non-null. It must therefore not be
	 * called on the handler thread.
	 */
	protected final void waitForWisePad() {
		handler.post(new WisePadConnectTask(this));
		while (wisePadController == null)	{
			try {  		
				Thread.sleep(10); 
			} catch (InterruptedException e) { 
				e.printStackTrace();
			}
		}
	}
	
	protected final Context getContext(){
		return context;
	}

	/**
	 * startConnection takes twelve positional arguments. In this class's calls, the Bluetooth
	 * objects fill slots two to seven, the audio params slot eight, the serial streams slots nine
	 * and ten, and the USB streams slots eleven and twelve.
	 */
	protected final void connectUsbStreams(PipedInputStream in, PipedOutputStream out) {
		commandRouter.startConnection(ConnectionMode.USB, null, null, null, null, false, null, null, null, null, in, out);
	}

	protected final void connectSerialStreams(InputStream in, OutputStream out) {
		commandRouter.startConnection(ConnectionMode.SERIAL, null, null, null, null, false, null, null, in, out, null, null);
	}

	protected final void connectBluetoothSocket(BluetoothSocket socket, boolean isBLE) {
		commandRouter.startConnection(ConnectionMode.BLUETOOTH_2, socket, null, null, null, false, null, null, null, null, null, null);
	}

	protected final void connectBluetoothGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, GattCallback gattCallback, boolean isBLE, Object bluetoothManager) {
		commandRouter.startConnection(ConnectionMode.BLUETOOTH_4, null, gatt, characteristic, gattCallback, false, bluetoothManager, null, null, null, null, null);
	}

	protected final void notifyDevicesFound(List devices) {
		handler.post(new DevicesFoundTask(this, devices));
	}

	protected final void onBluetoothConnected(BluetoothDevice bluetoothDevice) {
		// Cleared at once on the calling thread, before the connect callback is posted to the
		// handler thread.
		AudioRouter.isConnecting = false;
		handler.post(new BluetoothConnectTask(this, bluetoothDevice));
	}

	protected final void onBluetoothDisconnected() {
		// The OTA controller is told of the drop first. Any Throwable from getInstance or the call
		// is swallowed so the rest of the disconnect still runs.
		try {
			BBDeviceOTAController ota = BBDeviceOTAController.getInstance(null, null);
			boolean isWisepad = true;
			ota.internalFunction1(isWisepad, "Bluetooth 2.0 Disconnected");
		} catch (Throwable e) {
		}
		// Only a bridge running over a Bluetooth 2 link is dropped here, and nulling it sends
		// later commands back to commandRouter. A bridge on another link is kept.
		if (wisePadController != null && wisePadController.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_2) {
			wisePadController.disconnect();
			wisePadController = null;
		}
		handler.post(new BluetoothDisconnectedTask(this));
	}

	protected final void onBluetoothLeConnected(BluetoothDevice bluetoothDevice) {
		AudioRouter.isConnecting = false;
		handler.post(new BluetoothLeConnectedTask(this, bluetoothDevice));
	}

	protected final void onBluetoothLeDisconnected() {
		try {
			BBDeviceOTAController ota = BBDeviceOTAController.getInstance(null, null);
			boolean isWisepad = true;
			ota.internalFunction1(isWisepad, "Bluetooth Low Energy disconnected");
		} catch (Throwable e) {
		}
		// Same as the Bluetooth 2 handler, but only for a bridge on BLUETOOTH_4.
		if (wisePadController != null && wisePadController.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_4) {
			wisePadController.disconnect();
			wisePadController = null;
		}
		handler.post(new BluetoothLeDisconnectedTask(this));
	}

	/**
	 * From here on, most on* methods only put their arguments into a task posted on the handler.
	 * The listener is therefore reached on the controller's thread, in posting order.
	 */
	protected final void onSerialConnected() {
		handler.post(new SerialConnectedTask(this));
	}

	protected final void onSerialDisconnected() {
		handler.post(new SerialDisconnectedTask(this));
	}

	protected final void onUsbConnected() {
		handler.post(new UsbConnectedTask(this));
	}

	protected final void onUsbDisconnected() {
		handler.post(new UsbDisconnectedTask(this));
	}

	protected final void onCheckCardModeChanged(CheckCardModeType checkCardMode) {
		handler.post(new CheckCardModeTask(this, checkCardMode));
	}

	protected final void onAmountRequested() {
		handler.post(new AmountRequestedTask(this));
	}

	protected final void onBatchDataDetected() {
		handler.post(new BatchDataDetectedTask(this));
	}

	protected final void onOnlineProcessDataDetected() {
		handler.post(new OnlineProcessDataDetectedTask(this));
	}

	protected final void onReversalDataDetected() {
		handler.post(new ReversalDataDetectedTask(this));
	}

	protected final void onRequestClearDisplay() {
		handler.post(new RequestClearDisplayTask(this));
	}

	protected final void onModeEvent(ModeEvent event) {
		handler.post(new ModeEventTask(this, event));
	}

	protected final void onSelectedApplication(int index) {
		handler.post(new SelectedApplicationTask(this, index));
	}

	protected final void onRequestFinalConfirm() {
		handler.post(new RequestFinalConfirmTask(this));
	}

	protected final void onRequestOnlineProcess(String tlv) {
		handler.post(new RequestOnlineProcessTask(this, tlv));
	}

	protected final void onCardDataRequested() {
		handler.post(new CardDataRequestTask(this));
	}

	protected final void onRequestPinEntry(StatusType status) {
		handler.post(new RequestPinEntryTask(this, status));
	}

	public final void onVolumeChanged(int volume, boolean isCharging) {
		handler.post(new RequestPrintTask(this, volume, isCharging));
	}

	protected final void onRequestSelectApplication(List appList, boolean listFinished) {
		handler.post(new RequestSelectApplicationTask(this, appList, listFinished));
	}

	protected final void onRequestSetAmount() {
		handler.post(new RequestSetAmountTask(this));
	}

	protected final void onRequestTerminalTime() {
		handler.post(new RequestTerminalTimeTask(this));
	}

	protected final void onRequestVerifyId(String data) {
		handler.post(new RequestVerifyIdTask(this, data));
	}

	protected final void onHashtableResult(Hashtable<String, String> decodeData) {
		handler.post(new HashtableCallTask(this, decodeData));
	}

	protected final void onBooleanResult(boolean result) {
		handler.post(new FlagCallTask(this, result));
	}

	protected final void onBooleanHashtableResult(boolean result, Hashtable<String, String> keyInfo) {
		handler.post(new FlagHashtableCallTask(this, result, keyInfo));
	}

	protected final void onStringResult(String tr31KeyBlock) {
		handler.post(new StringCallTask(this, tr31KeyBlock));
	}

	protected final void onBooleanResultB(boolean result) {
		handler.post(new CancelResultTask(this, result));
	}

	protected final void onDeviceEvent(DeviceEvent event) {
		handler.post(new DeviceEventTask(this, event));
	}

	protected final void onListResult(List tagVerificationList) {
		handler.post(new ListResultTask(this, tagVerificationList));
	}

	protected final void onStringResultD(String appId) {
		handler.post(new OtherStringCallTask(this, appId));
	}

	protected final void onDataTypeResult(DataType dataType, Hashtable<String, String> emvRecord) {
		handler.post(new DataTypeResultTask(this, dataType, emvRecord));
	}

	protected final void onHashtableResultB(Hashtable<String, String> emvDataList) {
		handler.post(new DeviceInfoTask(this, emvDataList));
	}

	protected final void onBooleanResultC(boolean isOnline) {
		handler.post(new SetFlagTask(this, isOnline));
	}

	protected final void onBooleanStringResult(boolean isEncrypted, String incomingData) {
		handler.post(new FlagStringCallTask(this, isEncrypted, incomingData));
	}

	protected final void onBooleanStringResultB(boolean ksnIncree, String firmwareVerNew) {
		handler.post(new FlagStringAltCallTask(this, ksnIncree, firmwareVerNew));
	}

	protected final void onStringResultE(String base64Data) {
		handler.post(new StringResultETask(this, base64Data));
	}

	protected final void onStringArrayResult(String[] sdkResult) {
		handler.post(new StringArrayCallTask(this, sdkResult));
	}

	protected final void onReturnEmvReport(String emvReport) {
		handler.post(new EmvReportTask(this, emvReport));
	}

	protected final void onHashtableResultC(Hashtable<String, String> capks) {
		handler.post(new HashtableResultCTask(this, capks));
	}

	protected final void onStringArrayResultB(String[] sdkResult) {
		handler.post(new StringArrayAltCallTask(this, sdkResult));
	}

	protected final void onBooleanResultD(boolean resp) {
		handler.post(new AudioCheckResultTask(this, resp));
	}

	protected final void onBooleanResultE(boolean willTerminate) {
		handler.post(new EnableResultTask(this, willTerminate));
	}

	protected final void onBooleanHashtableResultB(boolean result, Hashtable<String, String> decryptedData) {
		handler.post(new DispatchFlagTableTask(this, result, decryptedData));
	}

	protected final void onHashtableResultD(Hashtable<String, String> smsgData) {
		handler.post(new HashtableResultDTask(this, smsgData));
	}

	protected final void onBooleanHashtableResultC(boolean isSuccess, Hashtable<String, String> bootloaderApps) {
		handler.post(new SessionResultTask(this, isSuccess, bootloaderApps));
	}

	protected final void onBooleanHashtableResultD(boolean isSuccess, Hashtable<String, String> rk) {
		handler.post(new KeyResultTask(this, isSuccess, rk));
	}

	protected final void onBooleanResultF(boolean isSuccess) {
		handler.post(new BooleanResultFTask(this, isSuccess));
	}

	protected final void onBooleanHashtableResultE(boolean isSuccess, Hashtable<String, String> terminalKcvInfo) {
		handler.post(new SettingResultTask(this, isSuccess, terminalKcvInfo));
	}

	protected final void onBooleanResultG(boolean result) {
		handler.post(new FlagCallAltTask(this, result));
	}

	protected final void onHashtableResultE(Hashtable<String, String> configuration) {
		handler.post(new SetTableTask(this, configuration));
	}

	protected final void onDataTypeStringResult(DataType type, String decryptedData) {
		handler.post(new DataTypeStringResultTask(this, type, decryptedData));
	}

	protected final void onBooleanResultH(boolean result) {
		handler.post(new ResetResultTask(this, result));
	}

	protected final void onResponseResult(ResponseType responseType, String responseMessage) {
		handler.post(new OptionEventTask(this, responseType, responseMessage));
	}

	protected final void onResultHashtable(ResultType resultType, Hashtable<String, String> resultHashtable) {
		handler.post(new ParamEventTask(this, resultType, resultHashtable));
	}

	protected final void onBooleanResultI(boolean result) {
		handler.post(new PowerResultTask(this, result));
	}

	protected final void onBooleanHashtableResultF(boolean isSuccess, Hashtable<String, String> outputData) {
		handler.post(new QueueFlagTableTask(this, isSuccess, outputData));
	}

	protected final void onReaderStatus(final ReaderStatusType readerStatus) {
		handler.post(new RecordEventTask(this, readerStatus));
	}

	protected final void onBooleanHashtableResultG(boolean isSuccess, Hashtable<String, String> blPubKey) {
		handler.post(new ConfigResultTask(this, isSuccess, blPubKey));
	}

	protected final void onCardDataString(CardDataType categoryCode, String value) {
		handler.post(new VoltageEventTask(this, categoryCode, value));
	}

	protected static void resetStatics() {

	}

	protected final void onBooleanHashtableResultH(boolean isSuccess, Hashtable<String, String> ipekInfo) {
		handler.post(new SetFlagTableTask(this, isSuccess, ipekInfo));
	}

	protected final void onStringResultG(String base64Data) {
		handler.post(new StringResultGTask(this, base64Data));
	}

	protected final void onConfirmResult(ConfirmType cardMode) {
		handler.post(new WaveEventTask(this, cardMode));
	}

	protected final void onBooleanResultJ(boolean isSuccess) {
		handler.post(new BooleanResultJTask(this, isSuccess));
	}

	protected final void onBooleanHashtableResultI(boolean isSuccess, Hashtable<String, String> dukptksn) {
		handler.post(new UpdateResultTask(this, isSuccess, dukptksn));
	}

	protected final void onReturnStartEmvResult(CardDataType categoryCode) {
		handler.post(new StartEmvResultTask(this, categoryCode));
	}

	protected static void resetStaticsB() {

	}

	protected final void onBooleanHashtableResultJ(boolean isSuccess,
			Hashtable<String, String> apps) {
		handler.post(new BooleanHashtableResultJTask(this, isSuccess, apps));
	}

	protected final void onHashtableResultF(Hashtable<String, String> ppCmdList) {
		handler.post(new QueueTableTask(this, ppCmdList));
	}

	protected final void onStringResultH(String cardNumber) {
		handler.post(new StringResultHTask(this, cardNumber));
	}

	protected final void onPrintDataCancelled() {
		handler.post(new PrintDataCancelledTask(this));
	}

	protected final void onPrintDataEnd() {
		handler.post(new PrintDataEndTask(this));
	}

	protected final void onBatteryLow(AudioStateType batteryStatus) {
		handler.post(new BatteryLowTask(this, batteryStatus));
	}

	protected final void onWaitingForDevice() {
		handler.post(new WaitingForDeviceTask(this));
	}

	/**
	 * Both router flags are cleared on the calling thread before the task is posted, so they are
	 * already false when the listener runs.
	 */
	protected final void onCommandCancelled() {
		AudioRouter.isBusy = false;
		AudioRouter.isConnecting = false;
		handler.post(new CommandCancelledTask(this));
	}

	/**
	 * Tells the OTA controller of the unplug, swallowing any failure, then frees the router and
	 * the audio driver.
	 */
	protected final void onAudioUnplugged() {
		try {
			BBDeviceOTAController ota = BBDeviceOTAController.getInstance(null, null);
			boolean isWisepad = true;
			ota.internalFunction1(isWisepad, "Audio device unplugged");
		} catch (Throwable e) {
		}
		AudioRouter.isBusy = false;
		// Only when a driver exists: it leaves dongle mode, its wait thread is stopped and the
		// static reference is dropped.
		if (audioDevice != null) {
			audioDevice.exitDongleMode();
			audioDevice.stopDeviceWaitThread();
			audioDevice = null;
			// If the router is still in AUDIO mode, the audio link is closed and startAudioMode is
			// called. That call starts a fresh audio connection only if the router then reports
			// NONE.
			if (getConnectionMode() == ConnectionMode.AUDIO) {
				commandRouter.stopConnection(ConnectionMode.AUDIO);
				startAudioMode();
			}
		}
		handler.post(new AudioDisconnectedTask(this));
	}

	/**
	 * Tells the OTA controller about three groups of errors, each with its own message. It then
	 * clears AudioRouter.isBusy and posts the error; other error types skip the OTA step.
	 */
	protected final void onErrorEvent(ErrorType errorMessage, String errorString) {
		// Link and data faults, for example COMM_ERROR or CRC_ERROR, are reported to OTA as a
		// device error.
		if (errorMessage == ErrorType.COMM_ERROR || errorMessage == ErrorType.CRC_ERROR || errorMessage == ErrorType.DEVICE_BUSY || errorMessage == ErrorType.INPUT_INVALID || errorMessage == ErrorType.WAITING_FOR_DEVICE
				|| errorMessage == ErrorType.UNKNOWN) {
			try {
				BBDeviceOTAController ota = BBDeviceOTAController.getInstance(null, null);
				boolean isWisepad = true;
				ota.internalFunction1(isWisepad, "Device error");
			} catch (Throwable e) {
			}
		}
		// Support errors reach this branch too, including the CMD_NOT_SUPPORT that bridge-mode
		// commands raise for calls the bridge does not take.
		if (errorMessage == ErrorType.CMD_NOT_AVAILABLE || errorMessage == ErrorType.CMD_NOT_SUPPORT || errorMessage == ErrorType.FIRMWARE_NOT_SUPPORTED) {
			try {
				BBDeviceOTAController ota = BBDeviceOTAController.getInstance(null, null);
				boolean isWisepad = true;
				ota.internalFunction1(isWisepad, "Device cannot support OTA");
			} catch (Throwable e) {
			}
		}
		if (errorMessage == ErrorType.TIMEOUT) {
			try {
				BBDeviceOTAController ota = BBDeviceOTAController.getInstance(null, null);
				boolean isWisepad = true;
				ota.internalFunction1(isWisepad, "Device timeout");
			} catch (Throwable e) {
			}
		}
		// Cleared for every error type, so the router is no longer marked busy once any error has
		// been reported.
		AudioRouter.isBusy = false;
		handler.post(new MessageEventTask(this, errorMessage, errorString));
	}

	protected final void onConnectionReset() {
		handler.post(new ConnectionResetTask(this, ""));
	}

	protected final void onDeviceWake(String data) {
		handler.post(new DeviceWakeTask(this, data));
	}

	protected final void onDeviceSleep(Hashtable<String, String> data) {
		handler.post(new DeviceSleepTask(this, data));
	}

	protected final void onBooleanResultK(boolean result) {
		handler.post(new SimpleFlagCallTask(this, result));
	}

	protected final void onStringResultJ(String xGatewayVerificationCode) {
		handler.post(new StringResultJTask(this, xGatewayVerificationCode));
	}
	
	protected final void onParamStringResult(ParamType paramType, final String value) {
		handler.post(new ParamResultTask(this, paramType, value));
	}

	protected final void onParamValueStringResult(ParamType param, ParamValueType value, final String tlv) {
		handler.post(new ParamValueStringResultTask(this, param, value, tlv));
	}

	protected final void onParamBooleanResult(ParamType param, final boolean isValid) {
		handler.post(new NoopTask(this));
	}

	/**
	 * Pattern used by the commands below: a bridge answers first, here with CMD_NOT_SUPPORT.
	 * checkNotDeleted guards only the router path, so after releaseConnection a bridge-backed call
	 * still goes through.
	 */
	public final void bypassPinEntry() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.bypassPinEntry();
	}

	/**
	 * 取消读卡.
	 *
	 */
	public final void cancelCheckCard() {
		if (this.wisePadController != null) {
			this.wisePadController.cancelCheckCard();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.cancelCheckCard();
	}

	/**
	 * 取消手机号获取.
	 *
	 */
	public final void cancelGetPhoneNumber() {
		if (this.wisePadController != null) {
			this.wisePadController.cancelGetPhoneNumber();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.cancelGetPhoneNumber();
	}

	public final void cancelPinEntry() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.cancelPinEntry();
	}

	/**
	 * 取消选择应用.
	 *
	 */
	public final void cancelSelectApplication() {
		if (this.wisePadController != null) {
			this.wisePadController.cancelSelectApplication();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.cancelSelectApplication();
	}

	/**
	 * 取消设置金额.
	 *
	 */
	public final void cancelSetAmount() {
		if (this.wisePadController != null) {
			this.wisePadController.cancelSetAmount();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.cancelSetAmount();
	}

	/**
	 * 读卡开始.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 读卡参数
	 */
	public final void checkCard(Hashtable<String, Object> params) {
		// In bridge mode the value must be a CheckCardModeType. It is replaced in the caller's own
		// table with the bridge's value, so the caller sees the change. A missing key fails
		// instanceof and gives INPUT_INVALID.
		if (this.wisePadController != null) {
			Object checkCardMode = params.get("checkCardMode");
			if (checkCardMode instanceof CheckCardModeType) {
				params.put("checkCardMode", EnumMapper.toCheckCardMode((CheckCardModeType) checkCardMode));
				this.wisePadController.checkCard(params);
			} else {
				this.onErrorEvent(ErrorType.INPUT_INVALID, "");
			}
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.checkCard(params);
	}

	/**
	 * Passes the two ids to UsbHandler.setDeviceIds; as a static method it needs no controller
	 * instance.
	 */
	public static void setVolumeLevels(int vendorId, int productId) {
		UsbHandler.setDeviceIds(vendorId, productId);
	}

	public static Hashtable<String, String> parseTerminalString(String tr2) {
		return TlvParser.parse(tr2);
	}

	/**
	 * 按键排序, 把每一项拼接为 键 + 值长度 + 值, 结果转为大写.
	 * 
	 * @param map
	 * @return String
	 */
	public static String encodeTlv(Hashtable<String, String> map) {
		String result = "";
		Object[] arrayKey = map.keySet().toArray();
		// Sorting makes the output independent of Hashtable order. For example, keys 9F02 and 5A
		// always come out 5A first, because String order puts '5' before '9'.
		Arrays.sort(arrayKey);
		for (Object key : arrayKey) {
			String v_key = (String) key;
			// Entries whose key or value fails HexUtil.isNotEmpty are left out entirely, adding
			// nothing to the result.
			if (HexUtil.isNotEmpty(v_key)) {
				String v_value = (String) map.get(v_key);
				if (HexUtil.isNotEmpty(v_value)) {
					// The length field is half the value's character count, the byte count for hex
					// text. A 12-digit value gives 6, formatted by HexUtil.intToHex, and an odd
					// count is rounded down by integer division.
					result = result + v_key + HexUtil.intToHex(v_value.length() / 2) + v_value;
				}
			}
		}
		// Upper-casing covers keys and values alike, so lowercase hex in the map comes out upper
		// case. The fixed English locale keeps the result independent of the device's default
		// locale.
		return result.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * 禁用金额输入.
	 *
	 */
	public final void disableInputAmount() {
		if (this.wisePadController != null) {
			this.wisePadController.disableInputAmount();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.disableInputAmount();
	}

	/**
	 * 启用金额输入.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 启用参数
	 */
	public final void enableInputAmount(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			Object currencyCharacters = params.get("currencyCharacters");
			// The bridge needs a CurrencyCharacterType array, mapped in place in the caller's
			// table. Anything else, null included, gives INPUT_INVALID.
			if (currencyCharacters instanceof CurrencyCharacterType[]) {
				params.put("currencyCharacters", EnumMapper.toCurrencyCharacters((CurrencyCharacterType[]) currencyCharacters));
				this.wisePadController.enableInputAmount(params);
			} else {
				this.onErrorEvent(ErrorType.INPUT_INVALID, "");
			}
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.enableInputAmount(params);
	}

	/**
	 * 加密数据.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 加密数据参数
	 */
	public final void encryptData(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			// A missing key, a non-String value (ClassCastException) or any exception thrown by
			// the bridge call all end in INPUT_INVALID below.
			if (params.containsKey("data")) {
				try {
					this.wisePadController.encryptData((String) params.get("data"));
					return;
				} catch (Exception e) {}
			}
			this.onErrorEvent(ErrorType.INPUT_INVALID, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.encryptData(params);
	}

	public final void encryptPin(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.encryptPin(params);
	}

	public final void findCAPKLocation(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.findCAPKLocation(params);
	}

	/**
	 * @param message
	 *            (String) : Message to be sent to device
	 */
	public final void getCAPKDetail(String message) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getCAPKDetail(message);
	}

	public final void getCAPKList() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getCAPKList();
	}

	/**
	 * 获取设备信息.
	 *
	 */
	public final void getDeviceInfo() {
		if (this.wisePadController != null) {
			this.wisePadController.getDeviceInfo();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getDeviceInfo();
	}

	public final void getEmvCardBalance(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getEmvCardBalance(params);
	}

	/**
	 * 获取EMV卡数据.
	 *
	 */
	public final void getEmvCardData() {
		if (this.wisePadController != null) {
			this.wisePadController.getEmvCardData();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getEmvCardData();
	}

	/**
	 * 获取EMV卡号.
	 *
	 */
	public final void getEmvCardNumber() {
		if (this.wisePadController != null) {
			this.wisePadController.getEmvCardNumber();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getEmvCardNumber();
	}

	public final void startDeviceCommandF(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getEmvLoadLog(params);
	}

	/**
	 * @param message
	 *            (String) : Message to be sent to device
	 */
	public final void getEmvReport(String message) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getEmvReport(message);
	}

	public final void getEmvReportList() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getEmvReportList();
	}

	public final void startDeviceCommandI(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getEmvTransactionLog(params);
	}

	public final void getMagStripeCardNumber() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getMagStripeCardNumber();
	}

	public final void injectSessionKey(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.injectSessionKey(params);
	}

	public final void powerOffIcc() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.powerOffIcc();
	}

	public final void powerOnIcc() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.powerOnIcc();
	}

	/**
	 * Has no bridge branch, so it always goes to commandRouter; the constructor calls it once.
	 */
	public final void initializeDevice() {
		this.checkNotDeleted();
		this.commandRouter.initializeDevice();
	}

	/**
	 * 把事物切换到GPRS模式.
	 *
	 */
	public final void startGprsMode() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		// Set only on the router path; the bridge check returns earlier and leaves connectionType
		// unchanged.
		this.connectionType = ConnectionType.GPRS;
		this.commandRouter.readGprsSettings();
	}

	public final void readTerminalSetting(String tags) {
		if (this.wisePadController != null) {
			this.wisePadController.readTerminalSetting(tags);
			return;
		}
		this.checkNotDeleted();
		this.connectionType = ConnectionType.GENERAL;
		this.commandRouter.readTerminalSetting(tags);
	}

	/**
	 * 开启wifi模式.
	 *
	 */
	public final void startWifiMode() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.connectionType = ConnectionType.WIFI;
		this.commandRouter.readWiFiSettings();
	}

	/**
	 * 选择应用.
	 *
	 * @param index
	 *            (int) : 应用程序索引
	 */
	public final void selectApplication(int index) {
		if (this.wisePadController != null) {
			this.wisePadController.selectApplication(index);
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.selectApplication(index);
	}

	public final void sendApdu(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.sendApdu(params);
	}

	/**
	 * 给卡片发送确认查询.
	 *
	 * @param isOnline
	 *            (boolean) : 确认结果
	 */
	public final void sendFinalConfirmResult(boolean isOnline) {
		if (this.wisePadController != null) {
			this.wisePadController.sendFinalConfirmResult(isOnline);
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.sendFinalConfirmResult(isOnline);
	}

	/**
	 * 给银行卡发送联机交易结果的方法.
	 *
	 * @param onlineResult
	 *            (String) : 在线结果
	 */
	public final void sendOnlineProcessResult(String onlineResult) {
		if (this.wisePadController != null) {
			this.wisePadController.sendOnlineProcessResult(onlineResult);
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.sendOnlineProcessResult(onlineResult);
	}

	/**
	 * @param dataBlockString
	 *            (String) : Segment data
	 */
	public final void sendPinEntryResult(String dataBlockString) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.sendPinEntryResult(dataBlockString);
	}

	/**
	 * 作为二进制数据发送到设备.
	 *
	 * @param data
	 *            (byte[]) : Data byte array
	 */
	public final void sendPrintData(byte[] data) {
		if (this.wisePadController != null) {
			this.wisePadController.sendPrintData(data);
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.sendPrintData(data);
	}

	/**
	 * 将终端时间发送到设备.
	 *
	 * @param terminalTime
	 *            (String) : 终端时间
	 */
	public final void sendTerminalTime(String terminalTime) {
		if (this.wisePadController != null) {
			this.wisePadController.sendTerminalTime(terminalTime);
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.sendTerminalTime(terminalTime);
	}

	/**
	 * 将 VerifyIDRequest 的结果发送到设备.
	 *
	 * @param success
	 *            (boolean) : 成功或失败
	 */
	public final void sendVerifyIdResult(boolean success) {
		if (this.wisePadController != null) {
			this.wisePadController.sendVerifyIDResult(success);
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.sendVerifyIDResult(success);
	}

	/**
	 * 设置金额.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 设置amount的参数
	 *
	 * @return boolean
	 */
	public final boolean setAmount(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			String amount = null;
			String cashbackAmount = null;
			String currencyCode = null;
			WisePadController.TransactionType transactionType = null;
			WisePadController.CurrencyCharacter[] currencyCharacters = null;
			try {
				// Concatenating with "" turns a missing amount into the text "null" instead of
				// throwing; a missing cashback amount stays null, which counts as zero. Only the
				// casts and enum mappings below can end in INPUT_INVALID and a false result.
				amount = "" + params.get("amount");
				cashbackAmount = params.containsKey("cashbackAmount") ? "" + params.get("cashbackAmount") : null;
				currencyCode = (String) params.get("currencyCode");
				transactionType = EnumMapper.toTransactionType((TransactionTypeEnum) params.get("transactionType"));
				currencyCharacters = EnumMapper.toCurrencyCharacters((CurrencyCharacterType[]) params.get("currencyCharacters"));
			} catch (Exception e) {
				this.onErrorEvent(ErrorType.INPUT_INVALID, "");
				return false;
			}
			// The bridge gets the mapped values as separate arguments, and its boolean is returned
			// as is; the router path below returns the router's answer.
			return this.wisePadController.setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
		}
		this.checkNotDeleted();
		return this.commandRouter.setAmount(params);
	}

	/**
	 * 设置设备状态.
	 *
	 * @param deviceStatus
	 *            (String) : 设置device status
	 */
	public final void setDeviceStatus(String deviceStatus) {
		// Has no bridge branch: it always uses the router and throws once the controller is
		// released.
		this.checkNotDeleted();
		this.commandRouter.setDeviceStatus(deviceStatus);
	}

	/**
	 * 开始emv.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 参数
	 */
	public final void startEmv(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			Object emvOptionType = params.get("emvOption");
			if (emvOptionType instanceof EmvOptionType) {
				params.put("emvOption", EnumMapper.toEmvOption((EmvOptionType) emvOptionType));
				this.wisePadController.startEmv(params);
			} else {
				this.onErrorEvent(ErrorType.INPUT_INVALID, "");
			}
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.startEmv(params);
	}

	/**
	 * 开始获取手机号.
	 *
	 */
	public final void startGetPhoneNumber() {
		if (this.wisePadController != null) {
			this.wisePadController.startGetPhoneNumber();
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.startGetPhoneNumber();
	}

	/**
	 * 开始pin输入.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 参数
	 */
	public final void startPinEntry(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.wisePadController.startPinEntry(params);
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.startPinEntry(params);
	}

	/**
	 * 启动print.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 参数
	 */
	public final void startPrinting(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			int numOfReceipt = 0;
			int reprintTimeout = 0;
			try {
				// Unboxing a missing value throws NullPointerException and a non-Integer throws
				// ClassCastException. Both are caught, so a table without reprintTimeout, for
				// example, gives INPUT_INVALID and nothing is printed.
				numOfReceipt = (Integer) params.get("numOfReceipt");
				reprintTimeout = (Integer) params.get("reprintTimeout");
			} catch (Exception e) {
				this.onErrorEvent(ErrorType.INPUT_INVALID, "");
				return;
			}
			this.wisePadController.startPrinting(numOfReceipt, reprintTimeout);
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.startPrinting(params);
	}

	/**
	 * @param deviceEvent
	 *            (DeviceEvent) : Device event
	 */
	public final void updateCAPK(DeviceEvent deviceEvent) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.updateCAPK(deviceEvent);
	}

	/**
	 * 启动gprs config.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 参数
	 */
	public final void startGprsConfig(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.connectionType = ConnectionType.GPRS;
		this.commandRouter.startGprsConfig(params);
	}

	public final void updateTerminalSetting(String tlvData) {
		if (this.wisePadController != null) {
			this.wisePadController.updateTerminalSetting(tlvData);
			return;
		}
		this.checkNotDeleted();
		this.connectionType = ConnectionType.GENERAL;
		this.commandRouter.updateTerminalSetting(tlvData);
	}

	/**
	 * 启动wifi config.
	 *
	 * @param params
	 *            (Hashtable<String, Object>) : 启动wifi configuration参数
	 */
	public final void startWifiConfig(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.connectionType = ConnectionType.WIFI;
		this.commandRouter.startWifiConfig(params);
	}

	public final void viposBatchExchangeApdu(Hashtable<String, Object> params) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.viposBatchExchangeApdu(params);
	}

	/**
	 * @param message
	 *            (String) : Message to be sent to device
	 */
	public final void viposExchangeApdu(String message) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.viposExchangeApdu(message);
	}

	/**
	 * @param message
	 *            (String) : Message to be sent to device
	 */
	public final void startDeviceCommandR(String message) {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.sendRawCommand(message);
	}

	public final void startDeviceCommandS() {
		if (this.wisePadController != null) {
			this.onErrorEvent(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		this.checkNotDeleted();
		this.commandRouter.getOtaDeviceInfo();
	}

	/**
	 * 开启耳机模式.
	 *
	 */
	public final void startAudioMode() {
		this.checkNotDeleted();
		// An audio link can only start from NONE. When the mode is already AUDIO the call does
		// nothing; any other link mode gives INVALID_FUNCTION_IN_CURRENT_MODE.
		if (this.commandRouter.getConnectionMode() == ConnectionMode.NONE) {
			try {
				this.commandRouter.startConnection(ConnectionMode.AUDIO, null, null, null, null, false, null, null, null, null, null, null);
				// Volume is adjusted only once isAudioReady reports the headset receiver ready;
				// otherwise the link stays open at the current volume.
				if (!this.isAudioReady()) {
					return;
				}
				this.adjustVolume();
			} catch (Exception e) {
				this.onErrorEvent(ErrorType.FAIL_TO_START_AUDIO, "");
			}
		} else if (this.commandRouter.getConnectionMode() != ConnectionMode.AUDIO) {
			this.onErrorEvent(ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	public final void startAudioModeWithParams(Hashtable<String, Object> params) {
		this.checkNotDeleted();
		if (this.commandRouter.getConnectionMode() == ConnectionMode.NONE) {
			try {
				// Same gatekeeping as startAudioMode, but the params go to the router in slot
				// eight and no volume adjustment follows.
				this.commandRouter.startConnection(ConnectionMode.AUDIO, null, null, null, null, false, null, params, null, null, null, null);
			} catch (Exception e) {
				this.onErrorEvent(ErrorType.FAIL_TO_START_AUDIO, "");
			}
		} else if (this.commandRouter.getConnectionMode() != ConnectionMode.AUDIO) {
			this.onErrorEvent(ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	public final void stopAudioMode() {
		this.checkNotDeleted();
		// In AUDIO mode the driver is shut down and dropped, then the router's link is stopped. In
		// NONE the call is an error; in any other mode nothing happens.
		if (this.commandRouter.getConnectionMode() == ConnectionMode.AUDIO) {
			if (audioDevice != null) {
				audioDevice.exitDongleMode();
				audioDevice.stopDeviceWaitThread();
				audioDevice = null;
			}
			this.commandRouter.stopConnection(ConnectionMode.AUDIO);
		} else if (this.commandRouter.getConnectionMode() == ConnectionMode.NONE) {
			this.onErrorEvent(ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * 启动蓝牙连接.
	 *
	 * @param bluetoothDevice
	 *            (BluetoothDevice) : 蓝牙设备
	 * @param bluetoothSocket
	 *            (BluetoothSocket) : 蓝牙接口
	 */
	public final void startBluetoothConnection(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
		this.checkNotDeleted();
		// Bluetooth Classic links are opened through BluetoothConnector, and only from NONE.
		if (this.commandRouter.getConnectionMode() == ConnectionMode.NONE) {
			this.bluetoothConnector.connectBluetooth(bluetoothDevice, bluetoothSocket);
		} else {
			this.onErrorEvent(ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	public final void startBluetoothClassic() {
		// On API 23 and later this needs ACCESS_COARSE_LOCATION. The check runs before
		// checkNotDeleted, so a released controller without the permission reports an error
		// instead of throwing.
		if (!checkBluetoothPermission()) {
			onErrorEvent(ErrorType.BLUETOOTH_PERMISSION_DENIED, "");
			return;
		}
		this.checkNotDeleted();
		// Closes the classic connection, then stops the router's BLUETOOTH_2 link; nothing is
		// opened here.
		this.bluetoothConnector.disconnectClassic();
		this.commandRouter.stopConnection(ConnectionMode.BLUETOOTH_2);
	}

	/**
	 * 启动Gatt连接.
	 *
	 * @param bluetoothGatt
	 *            (BluetoothGatt) : 配置值
	 * @param bluetoothGattCharacteristic
	 *            (BluetoothGattCharacteristic) : 配置值
	 * @param gattCallback
	 *            (GattCallback) : 配置值
	 * @param bluetoothManager
	 *            (Object) : 配置值
	 */
	public final void startBluetoothGatt(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, GattCallback gattCallback, Object bluetoothManager) {
		this.checkNotDeleted();
		if (this.commandRouter.getConnectionMode() == ConnectionMode.NONE) {
			this.bluetoothConnector.connectGatt(bluetoothGatt, bluetoothGattCharacteristic, gattCallback, bluetoothManager);
		} else {
			this.onErrorEvent(ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	public final void startBluetoothLe() {
		if (!checkBluetoothPermission()) {
			onErrorEvent(ErrorType.BLUETOOTH_PERMISSION_DENIED, "");
			return;
		}
		this.checkNotDeleted();
		// Same order as the classic case: the LE connection is closed before the router's
		// BLUETOOTH_4 link stops.
		this.bluetoothConnector.disconnectLe();
		this.commandRouter.stopConnection(ConnectionMode.BLUETOOTH_4);
	}

	/**
	 * 开启serial mode.
	 *
	 */
	public final void startSerialMode() {
		this.checkNotDeleted();
		// initNativeLibraries both loads the libraries and builds the shared static objects, so
		// they already exist whenever it returns OK.
		if (this.initNativeLibraries() != InitResultType.OK) {
			this.onErrorEvent(ErrorType.FAIL_TO_START_SERIAL, "");
		} else {
			if (this.commandRouter.getConnectionMode() == ConnectionMode.NONE) {
				try {
					if (serialPortWrapper == null) {
						serialPortListener = new DeviceHandle(this);
						serialPortWrapper = new GpioMonitor(serialPortListener);
					}
					if (posController == null) {
						posCallback = new PosCallback(this);
						posController = new PosController(this.context, posCallback);
					}
					// Start order: serial link, GPIO monitor, then the POS controller's start,
					// enable, configure, open and power-on. An exception at any step reports
					// FAIL_TO_START_SERIAL, and steps already done are not undone here.
					this.serialHandler.connect();
					serialPortWrapper.enable();
					posController.start();
					posController.enable();
					posController.configure();
					posController.open();
					posController.powerOn();
				} catch (Exception e) {
					this.onErrorEvent(ErrorType.FAIL_TO_START_SERIAL, "");
				}
			} else {
				this.onErrorEvent(ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
		}
	}

	/**
	 * 停止serial mode.
	 *
	 */
	public final void stopSerialMode() {
		this.checkNotDeleted();
		// Device teardown happens only when the libraries load and report ready; the router's
		// SERIAL link is stopped in every case.
		if (this.initNativeLibraries() == InitResultType.OK) {
			this.serialHandler.disconnect();
			serialPortWrapper.disable();
			posController.stop();
			posController.close();
		}
		this.commandRouter.stopConnection(ConnectionMode.SERIAL);
	}

	/**
	 * Loads serial_port, then pos, and returns at once with the NOT_FOUND value of the first
	 * library that fails. A library already loaded by the same class loader is not loaded again,
	 * so repeated calls only redo the status checks.
	 */
	private InitResultType initNativeLibraries() {
		InitResultType result;
		try {
			System.loadLibrary("serial_port");
		} catch (UnsatisfiedLinkError e) {
			return InitResultType.SERIAL_PORT_LIB_NOT_FOUND;
		}
		try {
			System.loadLibrary("pos");
		} catch (UnsatisfiedLinkError e) {
			return InitResultType.POS_LIB_NOT_FOUND;
		}
		if (serialPortWrapper == null) {
			serialPortListener = new DeviceHandle(this);
			serialPortWrapper = new GpioMonitor(serialPortListener);
		}
		if (posController == null) {
			posCallback = new PosCallback(this);
			posController = new PosController(this.context, posCallback);
		}
		int gpioStatus = serialPortWrapper.getStatus();
		int posStatus = posController.getStatus();
		// Only status 1 from both gives OK. The GPIO status is tested first, so statuses 0 and 0
		// give SERIAL_PORT_LIB_ERROR, while 1 and 0 give POS_LIB_ERROR.
		if (gpioStatus == 1 && posStatus == 1) {
			result = InitResultType.OK;
		} else {
			if (gpioStatus != 1) {
				result = InitResultType.SERIAL_PORT_LIB_ERROR;
			} else {
				result = InitResultType.POS_LIB_ERROR;
			}
		}
		return result;
	}

	/**
	 * 开启usb 模式.
	 *
	 */
	public final void startUsbMode() {
		// USB needs API 15 (ICE_CREAM_SANDWICH_MR1) and the USB host feature. This check comes
		// before checkNotDeleted, so a released controller on such a phone still reports
		// USB_NOT_SUPPORTED.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || !this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			this.onErrorEvent(ErrorType.USB_NOT_SUPPORTED, "");
		} else {
			this.checkNotDeleted();
			if (this.commandRouter.getConnectionMode() == ConnectionMode.NONE) {
				if (!this.usbHandler.openDevice()) {
					this.onErrorEvent(ErrorType.USB_DEVICE_NOT_FOUND, "");
				}
			} else {
				this.onErrorEvent(ErrorType.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			}
		}
	}

	public final void startUsbConnection() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || !this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			this.onErrorEvent(ErrorType.USB_NOT_SUPPORTED, "");
		} else {
			this.checkNotDeleted();
			// Closes the USB device, then stops the router's USB link; nothing is opened here.
			this.usbHandler.closeDevice();
			this.commandRouter.stopConnection(ConnectionMode.USB);
		}
	}

	/**
	 * 得到连接模式.
	 *
	 * @return ConnectionMode
	 */
	public final ConnectionMode getConnectionMode() {
		// Throws IllegalStateException after releaseConnection; releaseConnection reads
		// commandRouter directly and so avoids this check.
		this.checkNotDeleted();
		return this.commandRouter.getConnectionMode();
	}

	/**
	 * 激活音频.
	 *
	 * @param audioActive
	 *            (boolean) : 配置值
	 */
	public final void setAudioActive(boolean audioActive) {
		this.checkNotDeleted();
		// Re-applies the volume only on a change from false to true while the headset receiver
		// reports a plugged set with a microphone and the link is AUDIO.
		if (this.audioActive != audioActive && audioActive && this.headsetReceiver.plugged && this.headsetReceiver.microphone) {
			if (this.getConnectionMode() != null && this.getConnectionMode() == ConnectionMode.AUDIO) {
				this.adjustVolume();
			}
		}
		this.audioActive = audioActive;
	}

	/**
	 * 断开连接.
	 *
	 */
	public final void releaseConnection() {
		// Read from the router directly; SERIAL and NONE skip closeLink here.
		ConnectionMode mode = this.commandRouter.getConnectionMode();
		if (mode == ConnectionMode.AUDIO || mode == ConnectionMode.BLUETOOTH_2 || mode == ConnectionMode.BLUETOOTH_4 || mode == ConnectionMode.USB) {
			this.closeLink(mode);
		}
		try {
			// An exception from unregistering, for example IllegalArgumentException when the
			// receiver is not registered, is ignored so the volume is still restored.
			this.context.unregisterReceiver(this.headsetReceiver);
		} catch (Exception e) {}
		AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// Restores the level saved in the constructor.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.originalVolume, 0);
		// From here on checkNotDeleted throws, so every router-path call fails with
		// IllegalStateException.
		this.headsetReceiver = null;
	}

	/**
	 * 音频已准备好.
	 *
	 * @return boolean
	 */
	public final boolean isAudioReady() {
		this.checkNotDeleted();
		// Only the audio link depends on the headset state. The other links count as ready, and
		// NONE as not ready.
		if (this.getConnectionMode() == ConnectionMode.AUDIO) {
			return this.headsetReceiver.isReady();
		} else if (this.getConnectionMode() == ConnectionMode.BLUETOOTH_2) {
			return true;
		} else if (this.getConnectionMode() == ConnectionMode.BLUETOOTH_4) {
			return true;
		} else if (this.getConnectionMode() == ConnectionMode.SERIAL) {
			return true;
		} else if (this.getConnectionMode() == ConnectionMode.USB) {
			return true;
		}
		return false;
	}

	private boolean checkBluetoothPermission() {
		// Before API 23 permissions are granted at install time, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Reports that the BLE link to the reader has dropped: the GATT connection's owner calls this
	 * (the wisepad GATT callback in bridge mode) when its state turns to disconnected. The link is
	 * let go as startBluetoothLe does.
	 */
	public final void notifyDisconnected() {
		closeLink(ConnectionMode.BLUETOOTH_4);
	}

	/**
	 * Closes the link of the given mode as its stop call does, reporting it down: the router's
	 * side first, so that the mode is NONE when the listener hears it (a lost link is closed off
	 * the main thread), then the Bluetooth socket, the GATT connection, the USB device, the serial
	 * port or the audio reader's driver.
	 */
	final void closeLink(ConnectionMode mode) {
		// For AUDIO the driver is shut down only if one exists; otherwise the router stop is the
		// only step.
		this.commandRouter.stopConnection(mode);
		if (mode == ConnectionMode.BLUETOOTH_2) {
			this.bluetoothConnector.disconnectClassic();
		} else if (mode == ConnectionMode.BLUETOOTH_4) {
			this.bluetoothConnector.disconnectLe();
		} else if (mode == ConnectionMode.USB) {
			this.usbHandler.closeDevice();
		} else if (mode == ConnectionMode.SERIAL) {
			this.serialHandler.disconnect();
		} else if (mode == ConnectionMode.AUDIO && audioDevice != null) {
			audioDevice.exitDongleMode();
			audioDevice.stopDeviceWaitThread();
			audioDevice = null;
		}
	}

	/**
	 * 连接模式: the link the router is using.
	 */
	public enum ConnectionMode {
		/**
		 * Commands that open a link require NONE; startAudioMode and startAudioModeWithParams also
		 * accept AUDIO, doing nothing.
		 */
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}

	/**
	 * The kind of settings the last settings command addressed: general terminal settings, GPRS or
	 * WiFi.
	 */
	public enum ConnectionType {
		GENERAL, GPRS, WIFI
	}

	/**
	 * 错误类型.
	 */
	public enum ErrorType {
		/**
		 * onErrorEvent also sends three groups of these to the OTA controller: the link and data
		 * faults, the command-support errors and TIMEOUT.
		 */
		BLUETOOTH_PERMISSION_DENIED, BTV4_NOT_SUPPORTED, CASHBACK_NOT_SUPPORTED, CHANNEL_BUFFER_FULL, CMD_NOT_AVAILABLE, CMD_NOT_SUPPORT, COMM_ERROR, COMM_LINK_UNINITIALIZED, CRC_ERROR, DEVICE_BUSY, FAIL_TO_START_AUDIO, FAIL_TO_START_BTV2, FAIL_TO_START_BTV4, FAIL_TO_START_SERIAL, FIRMWARE_NOT_SUPPORTED, ILLEGAL_STATE, INPUT_INVALID, INVALID_FUNCTION_IN_CURRENT_MODE, TIMEOUT, UNKNOWN, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED, USB_NOT_SUPPORTED, VOLUME_WARNING_NOT_ACCEPTED, WAITING_FOR_DEVICE
	}

	/**
	 * Outcome of loading the native serial-port and POS libraries and of their status checks.
	 */
	public enum InitResultType {
		/**
		 * initNativeLibraries returns exactly one of these; a NOT_FOUND value is returned before
		 * any status is read.
		 */
		OK, SERIAL_PORT_LIB_NOT_FOUND, POS_LIB_NOT_FOUND, SERIAL_PORT_LIB_ERROR, POS_LIB_ERROR
	}

	/**
	 * 读卡模式.
	 */
	public enum CheckCardModeType {
		/**
		 * In bridge mode checkCard maps this through EnumMapper.toCheckCardMode before calling the
		 * WisePadController.
		 */
		SWIPE, INSERT, TAP, SWIPE_OR_INSERT, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP
	}

	/**
	 * EMV start option, the value of the "emvOption" key of startEmv.
	 */
	public enum EmvOptionType {
		START, START_WITH_FORCE_ONLINE
	}

	/**
	 * 交易类型, the value of the "transactionType" key of setAmount.
	 */
	public enum TransactionTypeEnum {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	/**
	 * Currency symbols shown on the reader, the elements of the "currencyCharacters" key.
	 */
	public enum CurrencyCharacterType {
		DOLLAR
	}

	/**
	 * 读卡结果: what a card check found.
	 */
	public enum DataType {
		NO_CARD, ICC, NOT_ICC, BAD_SWIPE, MCR, MAG_HEAD_FAIL, TAP_CARD_DETECTED, USE_ICC_CARD, KEY_ERROR
	}

	/**
	 * 显示提示: the prompt the reader asks the application to show.
	 */
	public enum ModeEvent {
		AMOUNT, AMOUNT_OK_OR_NOT, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING, CALL_YOUR_BANK, CANCEL_OR_ENTER, CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT, ENTER_PIN, INCORRECT_PIN, INSERT_CARD, INSERT_OR_SWIPE_CARD, INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY, MULTIPLE_CARDS_DETECTED, NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PLEASE_WAIT, PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD, SELECT_ACCOUNT, TAP_CARD_AGAIN, TRANSACTION_TERMINATED, TRY_AGAIN, TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME
	}

	/**
	 * Where the PIN is entered: on the phone or on the reader's keypad.
	 */
	public enum StatusType {
		PHONE, KEYPAD
	}

	/**
	 * Result of a phone number entry.
	 */
	public enum ResponseType {
		ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH, BYPASS
	}

	/**
	 * Result of a PIN entry.
	 */
	public enum ResultType {
		ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, WRONG_PIN_LENGTH, INCORRECT_PIN
	}

	/**
	 * 打印结果: the printer's status after a print.
	 */
	public enum ReaderStatusType {
		SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT, PRINTER_ERROR
	}

	/**
	 * Result of starting an EMV transaction, also sent with card data.
	 */
	public enum CardDataType {
		SUCCESS, FAIL
	}

	/**
	 * 交易结果.
	 */
	public enum ConfirmType {
		APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, CARD_BLOCKED, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, NO_EMV_APPS, INVALID_ICC_DATA, CONDITION_NOT_SATISFIED, APPLICATION_BLOCKED, ICC_CARD_REMOVED, NOT_ACCEPTED, SELECT_APP_FAIL
	}

	/**
	 * 电池状态.
	 */
	public enum AudioStateType {
		/**
		 * Carried by onBatteryLow into its posted task.
		 */
		LOW, CRITICALLY_LOW
	}

	/**
	 * Status of a terminal setting read or update.
	 */
	public enum ParamType {
		/**
		 * Carried by onParamStringResult and onParamValueStringResult into their posted tasks.
		 */
		SUCCESS, TAG_NOT_ALLOWED_TO_CHANGE, TAG_NOT_WRITTEN_CORRECTLY
	}

	/**
	 * The kind of value a terminal setting result carries.
	 */
	public enum ParamValueType {
	}

	/**
	 * 事件监听器: the callbacks of BBDeviceController, delivered on the handler of the thread that
	 * created the controller. The names are the ones its implementers use; where the event a
	 * method carries differs from what its name says, the javadoc says what the controller sends
	 * through it.
	 */
	public interface EventListener {
		/** Devices were found (the list is not passed on). */
		void onAudioPlugged();

		/** The Bluetooth 2 link is connected. */
		void onAudioUnplugged();

		/** The Bluetooth 2 link is disconnected. */
		void onLinkConnected();

		/** The Bluetooth LE link is connected. */
		void onLinkDetected();

		/** The Bluetooth LE link is disconnected. */
		void onLinkDisconnected();

		/** The serial link is connected. */
		void onLinkScanStopped();

		/** The serial link is disconnected. */
		void onLinkScanTimeout();

		void onUsbConnected();

		void onUsbDisconnected();

		void onWaitingForCard(CheckCardModeType checkCardMode);

		/** The reader asks for an amount. */
		void onWaitingForAction();

		/** The audio reader detected batch data. */
		void onBatchDataDetected();

		/** The audio reader detected online process data. */
		void onOnlineProcessDataDetected();

		/** The audio reader detected reversal data. */
		void onReversalDataDetected();

		void onRequestClearDisplay();

		/** The application selected on the reader. */
		void onRequestValue(int index);

		void onRequestDisplayText(ModeEvent modeEvent);

		void onRequestFinalConfirm();

		void onRequestOnlineProcess(String tlv);

		void onRequestPinEntry(StatusType pinEntrySource);

		void onRequestPrint(int index, boolean isReversal);

		void onRequestSelectApplication(List appList);

		void onRequestSetAmount();

		void onRequestTerminalTime();

		void onRequestVerifyId(String reason);

		/** The amount entered. */
		void onReturnInfo(Hashtable amountData);

		/** The amount was confirmed or not. */
		void onReturnConfirmResult(boolean isConfirmed);

		void onReturnApduResult(boolean isSuccess, Hashtable data);

		void onReturnBatchData(String tlv);

		void onReturnCancelCheckCardResult(boolean isSuccess);

		void onReturnCapkDetail(DeviceEvent capk);

		void onReturnCapkList(List capkList);

		void onReturnCapkLocation(String location);

		void onReturnCheckCardResult(DataType dataType, Hashtable decodeData);

		void onReturnDeviceInfo(Hashtable deviceInfoData);

		/** Result of disabling the amount input. */
		void onReturnSetResult(boolean isSuccess);

		void onReturnEmvCardBalance(boolean isSuccess, String balance);

		void onReturnEmvCardDataResult(boolean isSuccess, String data);

		void onReturnEmvCardNumber(String cardNumber);

		void onReturnEmvLoadLog(String[] log);

		void onReturnEmvReport(String report);

		void onReturnEmvReportList(Hashtable reportList);

		void onReturnEmvTransactionLog(String[] log);

		/** The card number of a magnetic stripe card. */
		void onReturnCheckCardMessage(DataType dataType, String cardNumber);

		void onEncryptionReady();

		/** Result of enabling the amount input. */
		void onReturnEnableResult(boolean isSuccess);

		void onReturnEncryptDataResult(boolean isSuccess, Hashtable data);

		void onReturnEncryptPinResult(Hashtable data);

		/** Result of injecting a session key. */
		void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable data);

		void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data);

		void onReturnKsn(Hashtable data);

		/** Result of a phone number entry. */
		void onReturnResponse(ResponseType result, String phoneNumber);

		/** Result of a PIN entry. */
		void onReturnEntryResult(ResultType result, Hashtable data);

		void onReturnPowerOffIccResult(boolean isSuccess);

		void onReturnPowerOnIccResult(boolean isSuccess, Hashtable data);

		/** Result of a print. */
		void onReturnReaderStatus(ReaderStatusType status);

		void onReturnNfcCardDataResult(CardDataType result, String data);

		void onReturnReversalData(String tlv);

		void onReturnTransactionResult(ConfirmType result);

		void onReturnUpdateCapkResult(boolean isSuccess);

		void onReturnStartEmvResult(CardDataType result);

		void onReturnViposBatchExchangeApduResult(Hashtable result);

		void onReturnViposExchangeApduResult(String result);

		/** The print data was cancelled. */
		void onSessionStarted();

		/** The print data has ended. */
		void onSessionStopped();

		void onBatteryLow(AudioStateType batteryStatus);

		/** The reader is not found on the link. */
		void onNoDeviceDetected();

		/** The running command was cancelled. */
		void onReaderClosed();

		/** The audio jack reader was unplugged. */
		void onReaderTimeout();

		void onError(ErrorType errorType, String message);

		/** The link was reset. */
		void onPowerDown();

		void onPowerButtonPressed();

		/** A terminal setting was updated or read (the status and values are not passed on). */
		void onEnterStandby();

		void onDeviceReset();

		void onReturnSetDisplayResult(boolean isSuccess);

		void onReturnSettingResult(boolean isSuccess, Hashtable data);

		/** The reader asks for card data to be keyed in. */
		void onRequestKeyInput();

		void onReturnControlResult(boolean isSuccess);

		void onReturnIntegrityCheckResult(boolean isSuccess);

		void onDeviceSleep();

		void onDeviceWake();

		void onDeviceShutdown();

		/** The GPRS settings read. */
		void onReturnReadResult(boolean isSuccess, Hashtable data);

		/** The WiFi settings read. */
		void onReturnWriteResult(boolean isSuccess, Hashtable data);

		/** Result of a GPRS settings update. */
		void onReturnUpdateResult(boolean isSuccess, Hashtable data);

		/** Result of a WiFi settings update. */
		void onReturnVerifyResult(boolean isSuccess, Hashtable data);
	}

}
