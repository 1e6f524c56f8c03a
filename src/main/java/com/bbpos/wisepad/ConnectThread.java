package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Opens the RFCOMM socket to a device. A connected socket goes to the manager; a failure is
 * reported unless the attempt was cancelled meanwhile.
 */
final class ConnectThread extends Thread {
	private final BluetoothManager manager;
	private final BluetoothDevice device;
	private BluetoothSocket socket;

	ConnectThread(BluetoothManager manager, BluetoothDevice device) {
		this.manager = manager;
		this.device = device;
	}

	public final void run() {
		try {
			// The socket targets the service record under sppUuid.
			this.socket = this.device.createRfcommSocketToServiceRecord(BluetoothManager.sppUuid);
			// Discovery slows the connection down, so it is stopped first.
			this.manager.bluetoothAdapter.cancelDiscovery();
			this.socket.connect();
		} catch (Exception e) {
			BluetoothManager.log(this.manager, "[ConnectThread] [run] " + e);
			cancel();
			// Only the current attempt reports failure; a replaced or cancelled attempt stays
			// silent.
			if (this.manager.connectThread == this) {
				this.manager.onConnectFailed();
			}
			return;
		}
		// Connected but replaced meanwhile: the socket is closed and not handed on.
		if (this.manager.connectThread != this) {
			cancel();
			return;
		}
		// Cleared before the socket is handed to the manager.
		this.manager.connectThread = null;
		this.manager.startConnection(this.socket);
	}

	/**
	 * Closes the socket, which also ends a connect still under way.
	 */
	void cancel() {
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (Exception ignored) {
		}
	}
}
