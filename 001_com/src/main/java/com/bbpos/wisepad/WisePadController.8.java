package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.bbpos.device.BBDeviceController;
import com.bbpos.device.GattCallback;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class WisePadController {

	protected static final byte[] FIXED_BYTES = {-52, 109, 97, 29};
	protected static byte[] sharedBytes = {67, 66, 47, 78, 111, 80, 97};
	protected static byte commandPrefix;
	static Context appContext;
	protected static WisePadController instance;
	private static AudioChannel audioChannel;
	static CommandQueue commandQueue;
	private static AudioDeviceManager audioState;
	static BluetoothManager bluetoothManager;
	protected static BBDeviceController bridge;
	protected static boolean bridgeEnabled = false;
	private static ConnectionMode connectionMode;
	private static boolean ackReceived = false;
	private static boolean cancelPending = false;

	/**
	 * Establishes the BT version 2 connection with device.
	 *
	 * @param bluetoothDevice
	 */
	private void connectBtv2(BluetoothDevice bluetoothDevice) {
		// A connection can start only from NONE. The mode is set before asking the manager to
		// connect, so a second call is answered with BTV2_ALREADY_STARTED.
		if (connectionMode == ConnectionMode.NONE) {
			connectionMode = ConnectionMode.BLUETOOTH_2;
			bluetoothManager.connectBtv2(bluetoothDevice);
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.BTV2_ALREADY_STARTED, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

  /**
   * Establishes Bluetooth version 2 connection with existing Bluetooth Socket
   * @param bluetoothDevice bluetooth device
   * @param bluetoothSocket bluetooth socket
   */
  public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket){
    Logger.debug("[WisePadController] [internalFunction1] bluetoothDevice : "
        +bluetoothDevice+ ", bluetoothSocket : " +bluetoothSocket);
    // Same mode rules as connectBtv2, but the caller supplies an already opened socket.
    if (connectionMode == ConnectionMode.NONE) {
      connectionMode = ConnectionMode.BLUETOOTH_2;
      bluetoothManager.connectBtv2WithSocket(bluetoothDevice, bluetoothSocket);
    } else if (connectionMode == ConnectionMode.AUDIO) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    } else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
      onError(Error.BTV2_ALREADY_STARTED, "");
    } else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    } else if (connectionMode == ConnectionMode.SERIAL) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    } else if (connectionMode == ConnectionMode.USB) {
      onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
    }
  }

	/**
	 * This method will disconnect the currently connected device based on the existing connection type.
	 */
	public void disconnect() {
		Logger.info("[WisePadController] [disconnect]");

		// Each mode that disconnects resets connectionMode to NONE afterwards, so a later connect
		// in any mode is allowed again. Calling this while in NONE reports
		// COMM_LINK_UNINITIALIZED.
		if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			if (connectionMode == ConnectionMode.BLUETOOTH_2) {
				// The bridge is notified before the Bluetooth link is torn down.
				if(bridgeEnabled) {
					bridge.startBluetoothClassic();
				}
				bluetoothManager.disconnectBtv2(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
				connectionMode = ConnectionMode.NONE;
			} else if (connectionMode == ConnectionMode.AUDIO) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (connectionMode == ConnectionMode.SERIAL) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else if (connectionMode == ConnectionMode.USB) {
				onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
			} else {
				onError(Error.COMM_LINK_UNINITIALIZED, "");
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			// Bluetooth LE needs API 18 or higher and the LE system feature, and both are checked
			// before disconnectBtv4 is called.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					if (connectionMode == ConnectionMode.BLUETOOTH_4) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
								if(bridgeEnabled) {
									bridge.startBluetoothLe();
								}
								bluetoothManager.disconnectBtv4();
								connectionMode = ConnectionMode.NONE;
							} else {
								onError(Error.BTV4_NOT_SUPPORTED, "");
							}
						} else {
							onError(Error.BTV4_NOT_SUPPORTED, "");
						}
					} else if (connectionMode == ConnectionMode.AUDIO) {
						onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
						onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else if (connectionMode == ConnectionMode.SERIAL) {
						onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else if (connectionMode == ConnectionMode.USB) {
						onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
					} else {
						onError(Error.COMM_LINK_UNINITIALIZED, "");
					}
				}
			}
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else {
			onError(Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}

	}

	/**
	 * Establishes the BT version 4 connection with an existing GATT characteristic.
	 *
	 * @param bluetoothGatt
	 * @param bluetoothGattCharacteristic
	 *
	 * @param myPipedInputStream
	 * @param lock
	 */
	public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, GattCallback myPipedInputStream, Object lock) {
		Logger.debug("[WisePadController] [internalFunction2] bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " +
				bluetoothGattCharacteristic + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);
		// As with Bluetooth 2, only NONE may start a link. An existing BLE link reports
		// BTV4_ALREADY_STARTED, and any other mode reports INVALID_FUNCTION_IN_CURRENT_MODE.
		if (connectionMode == ConnectionMode.NONE) {

			// BLE mode is entered only when API 18 or higher and the LE feature are both present.
			// Otherwise the mode stays NONE and BTV4_NOT_SUPPORTED is reported.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					connectionMode = ConnectionMode.BLUETOOTH_4;
					bluetoothManager.connectBtv4(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
				} else {
					onError(Error.BTV4_NOT_SUPPORTED, "");
				}
			} else {
				onError(Error.BTV4_NOT_SUPPORTED, "");
			}
		} else if (connectionMode == ConnectionMode.AUDIO) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.BLUETOOTH_4) {
			onError(Error.BTV4_ALREADY_STARTED, "");
		} else if (connectionMode == ConnectionMode.SERIAL) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		} else if (connectionMode == ConnectionMode.USB) {
			onError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Sends a raw command to the attached device.
	 *
	 * @param command
	 */
	public void internalFunction3(String command) {
		Logger.debug("[WisePadController] [internalFunction3] command : " + command);

		// With the bridge enabled, the command is forwarded as is and returns first, so none of
		// the checks below apply to it.
		if(bridgeEnabled) {
			bridge.startDeviceCommandR(command);
			return;
		}

		// This runs before input validation, so in audio mode with no active audio device, a null
		// or empty command reports the missing device rather than INPUT_INVALID.
		if (connectionMode == ConnectionMode.AUDIO
				&& !AudioDeviceManager.isAudioActive(audioState)) {
			onAudioDeviceNotFound();
			return;
		}

		if (command == null || command.equals("")) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		// Payload is the prefix byte followed by the hex-decoded command. For example, "0A1B"
		// gives [commandPrefix, 0x0A, 0x1B], sent as a packet of type 0x90.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(commandPrefix);
		byte[] data = Util.getBytesFromHexString(command);
		stream.write(data, 0, data.length);
		CipherBlock encodedCommand = new CommandPacket((byte) 0x90,
				stream.toByteArray());
		// sendCommand returns false when it does not take the packet, and that is reported as
		// DEVICE_BUSY.
		boolean accepted = sendCommand(encodedCommand);
		if (!accepted) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Stops the current operation on the device.
	 *
	 */
	public void internalFunction4() {
		Logger.debug("[WisePadController] [internalFunction4]");

		if(bridgeEnabled) {
			bridge.startDeviceCommandS();
			return;
		}

		// In audio mode with no active audio device, the queue and cancel flag stay untouched.
		if (connectionMode == ConnectionMode.AUDIO
				&& !AudioDeviceManager.isAudioActive(audioState)) {
			onAudioDeviceNotFound();
		} else {
			// The queue is cleared before the stop packet goes out, so nothing queued earlier is
			// sent after it. The stop packet's payload is only the prefix byte, and its send
			// result is not checked.
			commandQueue.clear();
			cancelPending = true;
			sendCommand(new CommandPacket((byte) 0x08, new byte[] {
					(byte) commandPrefix }));
		}
	}

	/**
	 * Resets the interface component and stops the current operation.
	 *
	 */
	public void resetWisePadController() {
		Logger.info("[WisePadController] [resetWisePadController]");

		// Only audio and Bluetooth modes are reset. ackReceived is set before the channel reset in
		// both branches. Other modes, including NONE, do nothing here.
		if (connectionMode == ConnectionMode.AUDIO) {
			ackReceived = true;
			audioChannel.reset();
		} else if (connectionMode == ConnectionMode.BLUETOOTH_2
				|| connectionMode == ConnectionMode.BLUETOOTH_4) {
			ackReceived = true;
			bluetoothManager.reset();
		}
	}

	/**
	 * Parses a TLV data string into a hash table.
	 *
	 * @param data	a hex string which is a combination of Tag + Length + Value
	 * @return a hash table with tag, length, value mapping
	 */
	public static Hashtable decodeTlv(String data) {
		return TlvParser.parse(data);
	}


	/**
	 * Encodes data from a hash table to a TLV string.
	 *
	 * @param tlvData	a hash table with tag, length, value mapping
	 * @return a TLV string
	 */
	public static String encodeTlv(Hashtable tlvData) {
		return BBDeviceController.encodeTlv(tlvData);
	}

	/**
	 * Enables or disables the console logging in logCat.
	 *
	 * @param isEnabled
	 *            a boolean to indicate if debug logging is enabled
	 */
	public static void setDebugLogEnabled(boolean isEnabled) {
		Logger.info("[WisePadController] [setDebugLogEnabled] isEnabled : " + isEnabled);
		// The flag is passed straight through to Logger. The info line above is written before the
		// change takes effect.
		if (isEnabled) {
			Logger.setEnabled(true);
		} else {
			Logger.setEnabled(false);
		}
	}

	/**
	 * Returns true if the console logging is enabled in logCat.
	 *
	 * @return a boolean to indicate if debug logging is enabled
	 */
	public static boolean isDebugLogEnabled() {
		Logger.info("[WisePadController] [isDebugLogEnabled]");
		if (Logger.isEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean hasCoarseLocationPermission() {
		// Before API 23, permissions are granted at install time, so the check always passes
		// there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(appContext,
					android.Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

}
