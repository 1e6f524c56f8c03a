/*
 * Reads one terminal setting from the reader: in EMV mode through the EMV controller, otherwise as
 * a 0x48 command frame built here.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Reads one terminal setting: the prefix and the tag (command 0x48).
 */
final class ReadTerminalSettingTask implements Runnable {
	private final String tag;
	private EmvSwipeDriver device;

	ReadTerminalSettingTask(EmvSwipeDriver device, String tag) {
		this.device = device;
		this.tag = tag;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.readTerminalSetting(tag);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] data = ByteUtils.hexToBytes(tag);
		byte[] payload = ByteUtils.withPrefix(data);
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x48, payload))) {
			// A send that is refused is reported as DEVICE_BUSY with an empty message, and the
			// task does not try again.
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
