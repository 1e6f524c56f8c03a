package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.wisepad.TlvParser;

import java.util.Hashtable;

/**
 * Injects a key: the prepared key block under "data" is sent as a DF827D TLV after the prefix
 * (command 0xA2). A missing or non-hex block is reported as INPUT_INVALID.
 */
final class KeyInjectionTask implements Runnable {
	private final Hashtable data;
	private EmvSwipeDriver device;

	KeyInjectionTask(EmvSwipeDriver device, Hashtable data) {
		this.device = device;
		this.data = data;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			// In EMV mode the whole table goes to injectSessionKey without the check below.
			EmvSwipeDriver.emvController.injectSessionKey(data);
			return;
		}
		Object value = data.get("data");
		// The value under "data" must be a non-empty hex String; a missing entry or any other type
		// fails here.
		if (!(value instanceof String) || !EventConverter.isValidInput((String) value)) {
			device.onError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		String keyData = (String) value;
		// For example, "ABC" is sent as the value 0ABC, with a length of two bytes.
		if (keyData.length() % 2 != 0) {
			keyData = "0" + keyData;
		}
		byte[] tlv = ByteUtils.hexToBytes("DF827D" + TlvParser.encodeLength(keyData.length() / 2) + keyData);
		byte[] payload = ByteUtils.withPrefix(tlv);
		EmvSwipeDriver.responseHandler.reset();
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0xA2, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
