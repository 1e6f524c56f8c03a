package com.bbpos.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link the router talks to the reader over: the reader's byte stream in, and either an
 * output stream or, for Bluetooth LE, a GATT characteristic out.
 */
final class CommLink {

	/**
	 * Whether the link can carry commands. A stream link is connected when it is built; the audio
	 * link has no channel in this class and stays unconnected.
	 */
	boolean connected;

	private final ConnectionMode connectionMode;
	private final InputStream inputStream;
	private final OutputStream outputStream;
	private final BluetoothGatt gatt;
	private final BluetoothGattCharacteristic characteristic;
	private final Object lock;

	CommLink(ConnectionMode connectionMode, InputStream inputStream, OutputStream outputStream, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
		this.connectionMode = connectionMode;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.gatt = gatt;
		this.characteristic = characteristic;
		this.lock = lock != null ? lock : this;
		this.connected = outputStream != null || (gatt != null && characteristic != null);
	}

	ConnectionMode getConnectionMode() {
		return connectionMode;
	}

	/**
	 * Connects a link that was not connected when it was built. Only the audio link is in that
	 * state, and it has no channel here, so it stays unconnected.
	 */
	void connect() {
	}

	void sendCommand(Command command) {
		AudioRouter.isBusy = true;
		sendBytes(command.toBytes());
	}

	/**
	 * Writes the bytes to the reader. A failed write is reported as COMM_ERROR.
	 */
	void sendBytes(byte[] bytes) {
		try {
			if (gatt != null && characteristic != null) {
				synchronized (lock) {
					characteristic.setValue(bytes);
					gatt.writeCharacteristic(characteristic);
				}
			} else if (outputStream != null) {
				outputStream.write(bytes);
				outputStream.flush();
			}
		} catch (IOException e) {
			AudioRouter.callbacks.onError(ErrorType.COMM_ERROR, "");
		}
	}

	/**
	 * Closes the streams. Errors on close are ignored.
	 */
	void close() {
		connected = false;
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
		}
	}
}
