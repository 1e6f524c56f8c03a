package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

/**
 * Runnable that sends the caller's hex data (whole bytes) as the command's TLV data as it is, or
 * as the value of one tag: the online process result and the device status (TLV), the PIN block
 * of sendPinEntryResult (tag 99).
 */
final class HexDataCommand extends DataCommand {

	private final String tag;
	private final String hex;

	HexDataCommand(byte code, String tag, String hex) {
		super(code);
		this.tag = tag;
		this.hex = hex;
	}

	String data() {
		// Odd lengths are refused rather than padded, so "0A1" gives null.
		if (!HexUtil.isValidHex(this.hex) || this.hex.length() % 2 != 0) {
			return null;
		}
		// A null tag means the hex is already TLV and is sent as it is.
		return this.tag == null ? this.hex : tlv(this.hex, this.tag);
	}
}
