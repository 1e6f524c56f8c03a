/*
 * Writes one terminal setting, given as hex TLV. In EMV mode it goes through the EMV controller's
 * updateTerminalSetting; otherwise it goes as a 0x46 frame.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Writes one terminal setting: the prefix and the checked TLV (command 0x46).
 */
final class UpdateTerminalSettingTask implements Runnable {
	private final String tlv;
	private EmvSwipeDriver device;

	UpdateTerminalSettingTask(EmvSwipeDriver device, String tlv) {
		this.device = device;
		this.tlv = tlv;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.updateTerminalSetting(tlv);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] data = ByteUtils.hexToBytes(tlv);
		byte[] payload = ByteUtils.withPrefix(data);
		// A send that is refused is reported as DEVICE_BUSY with an empty message and is not tried
		// again.
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x46, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
