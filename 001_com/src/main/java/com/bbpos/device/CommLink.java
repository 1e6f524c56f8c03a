package com.bbpos.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The link the router talks to the reader over: the reader's byte stream in, and either an
 * output stream or, for Bluetooth LE, a GATT characteristic out. A thread of its own reads the
 * reader's frames and hands each to the router; when the stream ends while the link is up, the
 * reader is gone and the router is told so.
 */
final class CommLink implements Runnable {

	/**
	 * The most bytes one GATT write carries, and how long a write may take to complete (its owner
	 * notifies the lock then), in ms.
	 */
	static final int GATT_CHUNK_SIZE = 20;
	static final int GATT_WRITE_WAIT = 1000;

	/**
	 * Whether the link can carry commands. A stream link is connected when it is built; the audio
	 * link has no channel in this class and stays unconnected.
	 */
	volatile boolean connected;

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

	/**
	 * Starts reading the reader's frames, if the link has a stream to read.
	 */
	void startReading() {
		if (inputStream != null) {
			Thread reader = new Thread(this, "reader link");
			reader.setDaemon(true);
			reader.start();
		}
	}

	/**
	 * Reads frames in the layout Command.toBytes writes until the stream ends or the link is
	 * closed; those of the link in use are dispatched.
	 */
	public void run() {
		DataInputStream input = new DataInputStream(inputStream);
		try {
			while (connected) {
				byte code = input.readByte();
				byte param1 = input.readByte();
				byte param2 = input.readByte();
				byte[] data = new byte[input.readUnsignedShort()];
				input.readFully(data);
				if (this == AudioRouter.commLink) {
					ResponseDispatcher.dispatch(new Command(code, param1, param2, data));
				}
			}
		} catch (IOException e) {
		}
		AudioRouter.onLinkLost(this);
	}

	/**
	 * Sends the command and has the router wait for its answer; a command stopped before it went
	 * out is dropped.
	 */
	void sendCommand(Command command) {
		if (!AudioRouter.sending(command)) {
			return;
		}
		sendBytes(command.toBytes());
		AudioRouter.awaitAnswer(command);
	}

	/**
	 * Writes the bytes to the reader; over GATT in writes of at most GATT_CHUNK_SIZE bytes, each
	 * waiting for its completion. A failed write is reported as COMM_ERROR.
	 */
	void sendBytes(byte[] bytes) {
		try {
			if (gatt != null && characteristic != null) {
				synchronized (lock) {
					for (int offset = 0; offset < bytes.length; offset += GATT_CHUNK_SIZE) {
						characteristic.setValue(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + GATT_CHUNK_SIZE)));
						if (gatt.writeCharacteristic(characteristic)) {
							lock.wait(GATT_WRITE_WAIT);
						}
					}
				}
			} else if (outputStream != null) {
				outputStream.write(bytes);
				outputStream.flush();
			}
		} catch (IOException e) {
			AudioRouter.callbacks.onError(ErrorType.COMM_ERROR, "");
		} catch (InterruptedException e) {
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
