package com.bbpos.wisepad;

/**
 * Hands the frames a GATT link receives to the controller, off the GATT callback thread. It ends
 * when the link is no longer connected or another worker took its place.
 */
final class GattWorkerThread extends Thread {
	private final BluetoothManager manager;

	GattWorkerThread(BluetoothManager manager) {
		this.manager = manager;
	}

	public final void run() {
		while (this.manager.gattWorkerThread == this && this.manager.gattConnected) {
			byte[] frame;
			synchronized (this.manager.receivedFrames) {
				if (this.manager.receivedFrames.isEmpty()) {
					try {
						// The 500 ms limit lets the loop notice a disconnect or a replacement even
						// when no frame arrives.
						this.manager.receivedFrames.wait(500);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}
				frame = this.manager.receivedFrames.removeFirst();
			}
			// Handled outside the lock, so the GATT callback can keep queueing frames meanwhile.
			this.manager.handleFrame(frame);
		}
		// Clears the field only if no newer worker has taken it over.
		if (this.manager.gattWorkerThread == this) {
			this.manager.gattWorkerThread = null;
		}
	}
}
