package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Powers on the card in the NFC field (command 0x2A). BBDeviceController has no such call, so in
 * EMV mode it is reported as CMD_NOT_AVAILABLE.
 */
final class NfcPowerOnTask implements Runnable {
	private EmvSwipeDriver device;

	NfcPowerOnTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		// In EMV mode no frame is sent; only the error is reported.
		if (EmvSwipeDriver.emvMode) {
			device.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		// Power-on has no arguments; the payload is only the prefix.
		byte[] payload = new byte[] {ProtocolConstants.commandPrefix};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x2A, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
