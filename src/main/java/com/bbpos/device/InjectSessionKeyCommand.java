package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

import java.util.Hashtable;

/**
 * Runnable that injects a session key (injectSessionKey), with the keys WisePadController takes:
 * "data", the key as the caller prepared it, sent as it is; else "index" (0 to 4), "encSK" (the
 * session key encrypted under the master key, 8 or 16 bytes) and "kcv" (its check value, 3
 * bytes), sent one after the other. Either goes in DF827D; anything else is INPUT_INVALID.
 */
final class InjectSessionKeyCommand extends DataCommand {

	private final Hashtable params;

	InjectSessionKeyCommand(Hashtable params) {
		super(CommandCode.INJECT_SESSION_KEY);
		this.params = params;
	}

	final String data() {
		String data = (String) params.get("data");
		// A non-empty data takes priority, and index, encSK and kcv are then ignored.
		if (HexUtil.isNotEmpty(data)) {
			return HexUtil.buildTlv(data, "DF827D");
		}
		// A missing or non-decimal index makes parseInt throw NumberFormatException.
		int index = Integer.parseInt((String) params.get("index"));
		String encSK = (String) params.get("encSK");
		String kcv = (String) params.get("kcv");
		// Lengths are in hex digits: 16 or 32 for an 8- or 16-byte key, and 6 for the 3-byte check
		// value.
		if (index < 0 || index > 4 || encSK == null || (encSK.length() != 16 && encSK.length() != 32) || kcv == null || kcv.length() != 6) {
			return null;
		}
		return HexUtil.buildTlv(HexUtil.byteToHex((byte) index) + encSK + kcv, "DF827D");
	}
}
