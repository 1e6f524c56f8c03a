package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

/**
 * Runnable that sends the caller's hex string in one tag (an odd one gets a leading zero):
 * getCAPKDetail (DF824A location), getEmvReport (DF24 application index), and the settings
 * reads (5C the tags to read). An empty or non-hex string is INPUT_INVALID.
 */
final class HexTagCommand extends DataCommand {

	private final String tag;
	private final String value;

	HexTagCommand(byte code, String tag, String value) {
		super(code);
		this.tag = tag;
		this.value = value;
	}

	final String data() {
		// An empty value gives null here; padding an odd length, such as "ABC" to "0ABC", is left
		// to buildTlv.
		return HexUtil.isNotEmpty(value) ? HexUtil.buildTlv(value, tag) : null;
	}
}
