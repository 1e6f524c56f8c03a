/*
 * Requests the reader's device information, through the EMV controller in EMV mode, otherwise by
 * sending a command whose payload holds only the prefix.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Asks the reader for its device information (command 0x08).
 */
final class DeviceInfoReadTask implements Runnable {
	private EmvSwipeDriver device;

	DeviceInfoReadTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.getDeviceInfo();
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		// A single byte: the prefix with no data after it.
		byte[] payload = new byte[] {ProtocolConstants.commandPrefix};
		// When sendCommand returns false the request is dropped and DEVICE_BUSY is reported; the
		// caller gets no other signal.
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x08, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
