package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

import java.util.Hashtable;

/**
 * Runnable that has the reader build and encrypt a PIN block (encryptPin): "pin", 4 to 12 digits,
 * as text in DF8271, and "pan" (hex digits) in DF03, the tag startPinEntry sends it in. A PIN
 * that is not 4 to 12 digits, or a missing or non-hex PAN, is INPUT_INVALID.
 */
final class EncryptPinCommand extends DataCommand {

	private final Hashtable params;

	EncryptPinCommand(Hashtable params) {
		super(CommandCode.ENCRYPT_PIN);
		this.params = params;
	}

	final String data() {
		String pin = (String) params.get("pin");
		String pan = HexUtil.buildTlv(params.get("pan"), "DF03");
		// The whole PIN must be 4 to 12 decimal digits, so "123" or "12a4" gives null.
		if (pin == null || !pin.matches("[0-9]{4,12}") || pan == null) {
			return null;
		}
		// The PIN tag goes first, then the DF03 PAN tag.
		return HexUtil.buildTlv(HexUtil.stringToHex(pin), "DF8271") + pan;
	}
}
