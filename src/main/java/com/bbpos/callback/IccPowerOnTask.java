/*
 * Calls the EMV controller's powerOnIcc in EMV mode, or else sends a raw frame whose only payload
 * byte is the per-model commandPrefix. A send that fails is reported as DEVICE_BUSY.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Powers on the inserted card (command 0x26).
 */
final class IccPowerOnTask implements Runnable {
	private EmvSwipeDriver device;

	IccPowerOnTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.powerOnIcc();
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		// The payload is exactly one byte: ProtocolConstants.commandPrefix as loadSettings last
		// set it.
		byte[] payload = new byte[] {ProtocolConstants.commandPrefix};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x26, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
