package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Sends the current entry of the batch startBatchApdu prepared (keyValues[keyIndex]) as command 0x76;
 * its answer goes to onApduResponse, which moves to the next entry. In EMV mode the whole table
 * goes to the controller at once.
 */
final class BatchApduTask implements Runnable {
	private EmvSwipeDriver device;

	BatchApduTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			// The controller gets the whole keyTable, so keyIndex is not used in this mode.
			EmvSwipeDriver.emvController.viposBatchExchangeApdu(EmvSwipeDriver.keyTable);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		// keyIndex must be within keyValues; startBatchApdu sets both before this runs.
		byte[] data = ByteUtils.hexToBytes(EmvSwipeDriver.keyValues[EmvSwipeDriver.keyIndex]);
		byte[] payload = ByteUtils.withPrefix(data);
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x76, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
