package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Asks for the EMV card data (command 0x2C); the answer goes to onReturnEmvCardDataResult.
 */
final class GetEmvCardDataTask implements Runnable {
	private EmvSwipeDriver device;

	GetEmvCardDataTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			// In EMV mode useAltCardData is left unchanged, since the controller has a separate
			// card number call.
			EmvSwipeDriver.emvController.getEmvCardData();
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		// Both card data requests send 0x2C; the flag tells their answers apart, so it is set
		// before the request goes out and its answer can come back.
		EmvSwipeDriver.useAltCardData = false;
		// The request has no arguments; the payload is only the prefix.
		byte[] payload = new byte[] {ProtocolConstants.commandPrefix};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x2C, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
