package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Asks for the EMV card number (command 0x2C, the card data request); useAltCardData makes the
 * answer come back as the masked card number.
 */
final class GetEmvCardNumberTask implements Runnable {
	private EmvSwipeDriver device;

	GetEmvCardNumberTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			// In EMV mode the flag is not set, because the controller's own call returns the card
			// number.
			EmvSwipeDriver.emvController.getEmvCardNumber();
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		// Both card data requests send 0x2C; the flag tells their answers apart, so it is set
		// before the request goes out and its answer can come back.
		EmvSwipeDriver.useAltCardData = true;
		// The payload is the same as for GetEmvCardDataTask; only the flag differs between the
		// two.
		byte[] payload = new byte[] {ProtocolConstants.commandPrefix};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x2C, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
