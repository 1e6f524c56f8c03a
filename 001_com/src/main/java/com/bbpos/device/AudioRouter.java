package com.bbpos.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Hashtable;

/**
 * The command engine under BBDeviceController: it owns the link to the reader (commLink) and runs
 * each command on a thread of its own. The command state is static, so the command runnables
 * and the controller's event methods share it.
 *
 * The methods keep the names the controller calls them by; the javadoc of each gives the public
 * call it serves. Commands whose frame is not defined yet in this package do nothing here; they
 * come with the reader protocol.
 */
final class AudioRouter {

	/** Set while a Bluetooth link is being opened; cleared when it is connected or cancelled. */
	static boolean isConnecting = false;
	/** Set while a command waits for the reader's answer. */
	static boolean isBusy = false;
	/** The link to the reader; null until a connection is started. */
	static CommLink commLink;
	/** The controller as the command runnables see it. */
	static Callbacks callbacks;
	/** The command last sent. */
	static Command currentCommand;
	/** How often the current command has been sent again. */
	static int deviceInfoRepeatCount = 0;

	/** The extra values of the class "15" entry of the last tag table. */
	static String[] extraTagValues;
	/** Set while a tag table is being sent entry by entry. */
	static boolean tagTablePending = false;
	/** The tag table entry being sent, and how often it has been sent again. */
	static int tagTableIndex = 0;
	static int tagTableRetryCount = 0;
	/** The tag table, one element per entry in ascending key order. */
	static int[] tagKeys;
	static String[] tagClasses;
	static String[] tagIds;
	static String[] tagValues;
	/** The answers to the tag table entries, by key. */
	static Hashtable tagResults;

	private final BBDeviceController controller;
	private ConnectionMode connectionMode = ConnectionMode.NONE;

	AudioRouter(BBDeviceController controller) {
		this.controller = controller;
		callbacks = new Callbacks(controller);
	}

	/**
	 * Forgets the command in progress and any tag table being sent.
	 */
	static void reset() {
		isBusy = false;
		isConnecting = false;
		currentCommand = null;
		deviceInfoRepeatCount = 0;
		extraTagValues = null;
		tagTablePending = false;
		tagTableIndex = 0;
		tagTableRetryCount = 0;
		tagKeys = null;
		tagClasses = null;
		tagIds = null;
		tagValues = null;
		tagResults = null;
	}

	/**
	 * Opens the link for the given mode over whichever of the given channels that mode uses:
	 * Bluetooth 2 the socket's streams, Bluetooth LE the GATT notification stream and the
	 * characteristic (writes are synchronised on lock), serial the given streams, USB the given
	 * pipes. The audio jack has no channel in this package yet, so its link stays unconnected.
	 */
	final void startConnection(ConnectionMode mode, BluetoothSocket socket, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, GattCallback gattCallback, boolean isBLE, Object lock, Hashtable params, InputStream in, OutputStream out, PipedInputStream pipedIn, PipedOutputStream pipedOut) {
		InputStream input = null;
		OutputStream output = null;
		if (mode == ConnectionMode.BLUETOOTH_2) {
			try {
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (IOException e) {
				callbacks.onError(ErrorType.FAIL_TO_START_BTV2, "");
				return;
			}
		} else if (mode == ConnectionMode.BLUETOOTH_4) {
			input = gattCallback;
		} else if (mode == ConnectionMode.SERIAL) {
			input = in;
			output = out;
		} else if (mode == ConnectionMode.USB) {
			input = pipedIn;
			output = pipedOut;
		}
		reset();
		commLink = new CommLink(mode, input, output, gatt, characteristic, lock);
		connectionMode = mode;
	}

	/**
	 * Closes the link if it is in the given mode.
	 */
	final void stopConnection(ConnectionMode mode) {
		if (connectionMode != mode) {
			return;
		}
		if (commLink != null) {
			commLink.close();
			commLink = null;
		}
		reset();
		connectionMode = ConnectionMode.NONE;
	}

	final ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	/**
	 * Puts the command state back to its start: nothing in progress, no tag table.
	 */
	final void initializeDevice() {
		reset();
	}

	/**
	 * Sends the current tag table entry (class, tag id and value joined) as one APDU, in the
	 * DF2B tag of a SET_SELECTION command, as viposExchangeApdu sends a single one.
	 */
	final void processTagTable() {
		if (commLink == null || tagValues == null || tagTableIndex >= tagValues.length) {
			return;
		}
		String apdu = tagClasses[tagTableIndex] + tagIds[tagTableIndex] + tagValues[tagTableIndex];
		String tlv = "DF2B" + HexUtil.intToHex(apdu.length() / 2) + apdu;
		deviceInfoRepeatCount = 0;
		currentCommand = new Command(CommandCode.SET_SELECTION, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(tlv));
		commLink.sendCommand(currentCommand);
	}

	/**
	 * Sends WiFi settings given as TLVs: an UPDATE_CONFIG command in an E0 or E1 container, the
	 * same as updateTerminalSetting.
	 */
	final void updateWifiSettings(String tlv) {
		new SendHexCommand(this, tlv).run();
	}

	/** getDeviceInfo. */
	public final void getDeviceInfo() {
		new Thread(new QueryDeviceInfoCommand(this)).start();
	}

	/** findCAPKLocation. */
	public final void startDeviceCommandB(Hashtable<String, Object> params) {
		new Thread(new ReadCapkCommand(this, params)).start();
	}

	/** updateTerminalSetting. */
	public final void updateTerminalSetting(String tlvData) {
		new Thread(new SendHexCommand(this, tlvData)).start();
	}

	/** updateGprsSettings. */
	public final void startGprsConfig(Hashtable<String, Object> params) {
		new Thread(new SetApnCommand(this, params)).start();
	}

	/** updateWiFiSettings. */
	public final void startWifiConfig(Hashtable<String, Object> params) {
		new Thread(new SetWifiConfigCommand(this, params)).start();
	}

	/** viposBatchExchangeApdu. */
	public final void startDeviceCommandP(Hashtable<String, Object> params) {
		new Thread(new SetTagTableCommand(this, params)).start();
	}

	/** viposExchangeApdu. */
	public final void startDeviceCommandQ(String message) {
		new Thread(new SetSelectionCommand(this, message)).start();
	}

	/**
	 * Sends a command given as a hex string to the reader as it is.
	 */
	public final void startDeviceCommandR(final String message) {
		new Thread(new Runnable() {
			public void run() {
				if (commLink == null) {
					callbacks.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!HexUtil.isValidHex(message)) {
					callbacks.onError(ErrorType.INPUT_INVALID, "");
					return;
				}
				commLink.sendBytes(HexUtil.hexToBytes(message));
			}
		}).start();
	}

	/**
	 * Stops the command in progress.
	 */
	public final void startDeviceCommandS() {
		reset();
	}

	/** bypassPinEntry. */
	public final void startAudioCheck() {
	}

	public final void cancelCheckCard() {
	}

	public final void cancelGetPhoneNumber() {
	}

	/** cancelPinEntry. */
	public final void startCheckCard() {
	}

	public final void cancelSelectApplication() {
	}

	public final void cancelSetAmount() {
	}

	public final void checkCard(Hashtable<String, Object> params) {
	}

	public final void disableInputAmount() {
	}

	public final void enableInputAmount(Hashtable<String, Object> params) {
	}

	public final void encryptData(Hashtable<String, Object> params) {
	}

	/** encryptPin. */
	public final void startDeviceCommandA(Hashtable<String, Object> params) {
	}

	/** getCAPKDetail. */
	public final void startDeviceCommandC(String message) {
	}

	/** getCAPKList. */
	public final void startDeviceCommandD() {
	}

	/** getEmvCardBalance. */
	public final void startDeviceCommandE(Hashtable<String, Object> params) {
	}

	public final void getEmvCardData() {
	}

	public final void getEmvCardNumber() {
	}

	/** getEmvLoadLog. */
	public final void startDeviceCommandF(Hashtable<String, Object> params) {
	}

	/** getEmvReport. */
	public final void startDeviceCommandG(String message) {
	}

	/** getEmvReportList. */
	public final void startDeviceCommandH() {
	}

	/** getEmvTransactionLog. */
	public final void startDeviceCommandI(Hashtable<String, Object> params) {
	}

	/** getMagStripeCardNumber. */
	public final void startDeviceCommandJ() {
	}

	/** injectSessionKey. */
	public final void startDeviceCommandK(Hashtable<String, Object> params) {
	}

	/** powerOffIcc. */
	public final void startDeviceCommandL() {
	}

	/** powerOnIcc. */
	public final void startDeviceCommandM() {
	}

	/** readGprsSettings. */
	public final void startGprsMode() {
	}

	public final void readTerminalSetting(String tags) {
	}

	/** readWiFiSettings. */
	public final void startWifiMode() {
	}

	public final void selectApplication(int index) {
	}

	/** sendApdu. */
	public final void startDeviceCommandN(Hashtable<String, Object> params) {
	}

	public final void sendFinalConfirmResult(boolean isOnline) {
	}

	public final void sendOnlineProcessResult(String onlineResult) {
	}

	/** sendPinEntryResult. */
	public final void startDeviceCommandO(String dataBlockString) {
	}

	public final void sendPrintData(byte[] data) {
	}

	public final void sendTerminalTime(String terminalTime) {
	}

	/** sendVerifyIdResult. */
	public final void sendVerifyIDResult(boolean success) {
	}

	/**
	 * Returns whether the amount was sent; false while no frame is defined for it.
	 */
	public final boolean setAmount(Hashtable<String, Object> params) {
		return false;
	}

	public final void setDeviceStatus(String deviceStatus) {
	}

	public final void startEmv(Hashtable<String, Object> params) {
	}

	public final void startGetPhoneNumber() {
	}

	public final void startPinEntry(Hashtable<String, Object> params) {
	}

	public final void startPrinting(Hashtable<String, Object> params) {
	}

	/** updateCAPK. */
	public final void startDeviceEvent(DeviceEvent deviceEvent) {
	}

	/**
	 * The controller as the command runnables report to it: errors, whether the reader is ready,
	 * and that it is not.
	 */
	static final class Callbacks {
		private final BBDeviceController controller;

		Callbacks(BBDeviceController controller) {
			this.controller = controller;
		}

		void onError(ErrorType errorType, String message) {
			controller.onErrorEvent(errorType, message);
		}

		boolean isReady() {
			return controller.isAudioReady();
		}

		void onNotReady() {
			controller.onWaitingForDevice();
		}
	}
}
