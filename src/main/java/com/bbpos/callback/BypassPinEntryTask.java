/*
 * Asks the reader to skip PIN entry: in EMV mode the EMV controller takes the request, otherwise
 * the driver builds and sends its own one-byte command.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Bypasses the PIN entry (command 0x0A with 0xFF; cancel uses 0xFE).
 */
final class BypassPinEntryTask implements Runnable {
	private EmvSwipeDriver device;

	BypassPinEntryTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		// Nothing is sent, and nothing is reported here, when ensureInitialized returns false.
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.bypassPinEntry();
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] payload = new byte[] {(byte) 0xFF};
		// A refused send goes to the listener as DEVICE_BUSY and is not retried.
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x0A, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
