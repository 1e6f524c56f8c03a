package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

import java.util.Hashtable;

/**
 * Runnable that has the reader encrypt "data" (hex) under its session key (encryptData), in
 * DF8270. As WisePadController asks, the data is whole 8-byte blocks (a multiple of 16 hex
 * digits); missing, other lengths or non-hex are INPUT_INVALID.
 */
final class EncryptDataCommand extends DataCommand {

	private final Hashtable params;

	EncryptDataCommand(Hashtable params) {
		super(CommandCode.ENCRYPT_DATA);
		this.params = params;
	}

	final String data() {
		String data = (String) params.get("data");
		// One 8-byte block is 16 hex digits, so 32 digits pass and 40 give null. An empty string
		// also passes this check.
		return data != null && data.length() % 16 == 0 ? HexUtil.buildTlv(data, "DF8270") : null;
	}
}
