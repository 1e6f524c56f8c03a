package com.bbpos.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;

import java.io.IOException;

/**
 * Brings up the controller's Bluetooth links from a device and socket (Bluetooth 2) or a GATT
 * connection (Bluetooth LE) handed in by the caller, hands their streams to the controller and
 * reports the link going up (once the reader answered the link's handshake, see CommLink) and down.
 * The last link's objects are kept, so a WisePadController taking over the reader can be given the
 * same ones.
 */
final class BluetoothConnector {

	private final Context context;
	private final BBDeviceController controller;

	BluetoothDevice bluetoothDevice;
	BluetoothSocket bluetoothSocket;
	BluetoothGatt bluetoothGatt;
	BluetoothGattCharacteristic bluetoothGattCharacteristic;
	GattCallback gattCallback;
	Object lock;

	BluetoothConnector(Context context, BBDeviceController controller) {
		this.context = context;
		this.controller = controller;
	}

	/**
	 * Connects the socket if it is not connected yet, on a thread of its own, then hands it to
	 * the controller. A socket that fails to connect, or whose streams the controller cannot
	 * open, is reported as FAIL_TO_START_BTV2 (by the controller in the second case) and closed.
	 */
	final void connectBluetooth(final BluetoothDevice device, final BluetoothSocket socket) {
		bluetoothDevice = device;
		bluetoothSocket = socket;
		// Raised before the thread starts, so it is already set when this method returns; only the
		// failure paths below lower it.
		AudioRouter.isConnecting = true;
		// connect() blocks until the link is up or fails, so it runs off the caller's thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// A socket already connected by the caller is handed over as it is.
					if (!socket.isConnected()) {
						socket.connect();
					}
				} catch (IOException e) {
					AudioRouter.isConnecting = false;
					// Cleared before the error is reported, so disconnectClassic then finds no
					// link to close or report.
					bluetoothSocket = null;
					controller.onErrorEvent(ErrorType.FAIL_TO_START_BTV2, "");
					return;
				}
				controller.connectBluetoothSocket(socket, false);
				// A mode other than BLUETOOTH_2 here means the controller did not take the streams
				// and has reported the error itself.
				if (controller.commandRouter.getConnectionMode() != ConnectionMode.BLUETOOTH_2) {
					AudioRouter.isConnecting = false;
					bluetoothSocket = null;
					try {
						socket.close();
					} catch (IOException e) {
					}
					return;
				}
			}
		}).start();
	}

	/**
	 * Hands an open GATT connection to the controller: notifications arrive through the
	 * GattCallback stream, commands go out through the characteristic.
	 */
	final void connectGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, GattCallback gattCallback, Object lock) {
		this.bluetoothGatt = gatt;
		this.bluetoothGattCharacteristic = characteristic;
		this.gattCallback = gattCallback;
		this.lock = lock;
		controller.connectBluetoothGatt(gatt, characteristic, gattCallback, false, lock);
	}

	/**
	 * The reader answered the link's handshake (on the link's reading thread): a reader of
	 * WisePadController's protocol is handed to a WisePadController, which reports the link up
	 * through WisePadEventAdapter (true); any other reader is reported up here (false).
	 */
	final boolean onHandshake(boolean wisePad) {
		if (wisePad) {
			controller.waitForWisePad();
		} else if (controller.commandRouter.getConnectionMode() == ConnectionMode.BLUETOOTH_4) {
			// bluetoothDevice is only set on the Bluetooth 2 path, so the LE device comes from the
			// GATT connection.
			controller.onBluetoothLeConnected(bluetoothGatt.getDevice());
		} else {
			controller.onBluetoothConnected(bluetoothDevice);
		}
		return wisePad;
	}

	/**
	 * Closes the Bluetooth 2 socket and reports the link down, if there was one.
	 */
	final synchronized void disconnectClassic() {
		// Returns on a second call, so the link going down is reported once.
		if (bluetoothSocket == null) {
			return;
		}
		try {
			bluetoothSocket.close();
		} catch (IOException e) {
		}
		bluetoothSocket = null;
		controller.onBluetoothDisconnected();
	}

	/**
	 * Lets go of the GATT connection and reports the link down, if there was one. The GATT
	 * connection itself belongs to the caller that handed it in.
	 */
	final synchronized void disconnectLe() {
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt = null;
		bluetoothGattCharacteristic = null;
		gattCallback = null;
		lock = null;
		controller.onBluetoothLeDisconnected();
	}

	final GattCallback getGattCallback() {
		return gattCallback;
	}
}
