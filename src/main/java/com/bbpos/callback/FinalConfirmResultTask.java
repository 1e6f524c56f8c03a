/*
 * Forwards the user's final confirmation to the EMV controller in EMV mode. Otherwise it sends a
 * one-byte 0x24 command, and a send that fails is reported through the driver as DEVICE_BUSY.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Sends the final confirmation: 0x00 when confirmed, 0x01 when not (command 0x24).
 */
final class FinalConfirmResultTask implements Runnable {
	private final boolean isConfirmed;
	private EmvSwipeDriver device;

	FinalConfirmResultTask(EmvSwipeDriver device, boolean isConfirmed) {
		this.device = device;
		this.isConfirmed = isConfirmed;
	}

	public final void run() {
		// When ensureInitialized reports the driver is not ready, the task returns without sending
		// anything.
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.sendFinalConfirmResult(isConfirmed);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] payload = new byte[] {isConfirmed ? (byte) 0x00 : (byte) 0x01};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x24, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
