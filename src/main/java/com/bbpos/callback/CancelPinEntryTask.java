/*
 * Asks the reader to abandon PIN entry, through the EMV controller in EMV mode or else as the
 * driver's own one-byte 0x0A command.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Cancels the PIN entry (command 0x0A with 0xFE; bypass uses 0xFF).
 */
final class CancelPinEntryTask implements Runnable {
	private EmvSwipeDriver device;

	CancelPinEntryTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		// In EMV mode no frame is built here; the controller's cancelPinEntry does the work.
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.cancelPinEntry();
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] payload = new byte[] {(byte) 0xFE};
		// A refused send becomes DEVICE_BUSY with an empty message.
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x0A, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
