package com.bbpos.wisepad;

import android.bluetooth.BluetoothGatt;

import java.util.Arrays;

/**
 * Writes the bytes queued for a GATT link, GATT_CHUNK_SIZE bytes a write, each write waiting for
 * its completion (GattCallback.onCharacteristicWrite) for at most a second. It ends when it is
 * no longer the manager's writer, which GattCallback sees to on disconnection.
 */
final class GattWriterThread extends Thread {
	private final BluetoothManager manager;

	GattWriterThread(BluetoothManager manager) {
		this.manager = manager;
	}

	public final void run() {
		try {
			while (this.manager.gattWriterThread == this) {
				byte[] data;
				synchronized (this.manager.connectionLock) {
					if (this.manager.outgoing.isEmpty()) {
						// A bounded wait, so a cleared gattWriterThread field ends the loop within
						// half a second.
						this.manager.connectionLock.wait(500);
						continue;
					}
					data = this.manager.outgoing.removeFirst();
				}
				// e.g. with a chunk size of 20, a 45-byte item goes as 20, 20 and 5 bytes.
				for (int offset = 0; offset < data.length; offset += BluetoothManager.GATT_CHUNK_SIZE) {
					write(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + BluetoothManager.GATT_CHUNK_SIZE)));
				}
			}
		} catch (InterruptedException ignored) {
		}
	}

	private void write(byte[] chunk) throws InterruptedException {
		Object lock = BluetoothManager.writeLock;
		synchronized (lock) {
			BluetoothGatt gatt = this.manager.bluetoothGatt;
			// With the link closed the chunk is dropped, and the loop goes on until the field
			// changes.
			if (gatt == null) {
				return;
			}
			this.manager.writeCharacteristic.setValue(chunk);
			this.manager.writing = true;
			// writing is checked after the call because the completion callback may already have
			// cleared it. A refused write or a missed completion costs at most a second, and the
			// chunk is not retried.
			if (gatt.writeCharacteristic(this.manager.writeCharacteristic) && this.manager.writing) {
				lock.wait(1000);
			}
			this.manager.writing = false;
		}
	}
}
