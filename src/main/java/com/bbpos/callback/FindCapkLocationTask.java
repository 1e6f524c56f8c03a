package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.wisepad.TlvParser;

import java.util.Hashtable;

/**
 * Finds the location of a CAPK: the prefix and the given TLV, RID (DF824B) and key index (9F22),
 * as command 0x66. In EMV mode the two values go to the controller as "rid" and "index".
 */
final class FindCapkLocationTask implements Runnable {
	private final String tlv;
	private EmvSwipeDriver device;

	FindCapkLocationTask(EmvSwipeDriver device, String tlv) {
		this.device = device;
		this.tlv = tlv;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		// These checks run before the mode branch, so both paths reject odd-length or non-hex
		// input such as "ABC".
		if (!EventConverter.isHexString(tlv) || tlv.length() % 2 != 0) {
			device.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			Hashtable tags = TlvParser.parse(tlv);
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			// A tag that is absent is left out of params, because Hashtable does not accept null
			// values.
			if (tags.containsKey("DF824B")) {
				params.put("rid", tags.get("DF824B"));
			}
			if (tags.containsKey("9F22")) {
				params.put("index", tags.get("9F22"));
			}
			EmvSwipeDriver.emvController.findCAPKLocation(params);
			return;
		}
		// On this path the whole TLV is sent as given; RID and index are not picked out.
		byte[] data = ByteUtils.hexToBytes(tlv);
		byte[] payload = ByteUtils.withPrefix(data);
		EmvSwipeDriver.responseHandler.reset();
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x66, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
