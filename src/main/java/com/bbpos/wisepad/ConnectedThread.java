package com.bbpos.wisepad;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Reads a stream link (the RFCOMM socket, or the stream of a GATT link taken over) and hands the
 * bytes to the manager. It reads only what is available, so it can stop without taking bytes
 * meant for whoever takes the link over. A Bluetooth 2 link that fails while in use is reported
 * disconnected.
 */
final class ConnectedThread extends Thread {
	private final BluetoothManager manager;
	private final InputStream input;
	private final Closeable link;
	volatile boolean running = true;

	ConnectedThread(BluetoothManager manager, InputStream input, Closeable link) {
		this.manager = manager;
		this.input = input;
		this.link = link;
	}

	public final void run() {
		byte[] buffer = new byte[1024];
		try {
			while (this.running) {
				// read() is only called once available() reports bytes, so it never blocks; an
				// idle link is polled every 10 ms until running is cleared.
				if (this.input.available() > 0) {
					int read = this.input.read(buffer);
					if (read < 0) {
						break;
					}
					this.manager.receiveBytes(buffer, read);
				} else {
					Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			BluetoothManager.log(this.manager, "[ConnectedThread] [run] " + e);
		}
		// Only an unrequested end is reported: cancel() clears running first, and a thread no
		// longer the manager's connectedThread stays silent.
		if (this.running && this.manager.connectedThread == this && this.manager.active) {
			WisePadController.mainHandler.post(new BtV2DisconnectNotifier(this.manager));
		}
	}

	/**
	 * Stops reading and closes the link.
	 */
	void cancel() {
		// Cleared before closing, so the read failure the close causes is not reported as a
		// disconnection.
		this.running = false;
		try {
			this.link.close();
		} catch (Exception ignored) {
		}
	}
}
