/*
 * Returns the online-process TLV to the reader. In EMV mode it goes as a string to the EMV
 * controller; otherwise it is decoded from hex into the 0x12 payload, with no prefix byte.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Sends the result of the online process as raw TLV bytes (command 0x12).
 */
final class OnlineProcessResultTask implements Runnable {
	private final String tlv;
	private EmvSwipeDriver device;

	OnlineProcessResultTask(EmvSwipeDriver device, String tlv) {
		this.device = device;
		this.tlv = tlv;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			// The string is passed unchanged here; hex decoding happens only on the raw-command
			// path.
			EmvSwipeDriver.emvController.sendOnlineProcessResult(tlv);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] payload = ByteUtils.hexToBytes(tlv);
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x12, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
