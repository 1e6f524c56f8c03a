/*
 * Reports the outcome of the ID verification to the reader. In EMV mode the boolean goes to the
 * EMV controller; otherwise it goes as a one-byte 0x44 frame.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Sends the result of the ID verification: 0x00 on success, 0x01 on failure (command 0x44).
 */
final class VerifyIdResultTask implements Runnable {
	private final boolean isSuccess;
	private EmvSwipeDriver device;

	VerifyIdResultTask(EmvSwipeDriver device, boolean isSuccess) {
		this.device = device;
		this.isSuccess = isSuccess;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.sendVerifyIdResult(isSuccess);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] payload = new byte[] {isSuccess ? (byte) 0x00 : (byte) 0x01};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x44, payload))) {
			// A send that is refused becomes DEVICE_BUSY, and the result is not kept to be sent
			// later.
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
