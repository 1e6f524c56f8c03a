package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

import java.util.Hashtable;

/**
 * Runnable that sends an APDU to the card powered on (sendApdu): "apdu" (hex) in DF2B. The
 * "apduLength" WisePadController passes along is the APDU's length, which the TLV length carries.
 * A missing, empty or non-hex APDU is INPUT_INVALID.
 */
final class SendApduCommand extends DataCommand {

	private final Hashtable params;

	SendApduCommand(Hashtable params) {
		super(CommandCode.SEND_APDU);
		this.params = params;
	}

	final String data() {
		// The cast means a non-String "apdu" throws ClassCastException instead of giving null.
		String apdu = (String) params.get("apdu");
		// A missing or empty APDU takes the null path, which stands for invalid input.
		return HexUtil.isNotEmpty(apdu) ? HexUtil.buildTlv(apdu, "DF2B") : null;
	}
}
