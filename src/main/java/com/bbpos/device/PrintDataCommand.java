package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

/**
 * Runnable that sends the print data the reader asked for: the caller's bytes (formatted TLV) as
 * they are; none, or more than a frame holds, is INPUT_INVALID.
 */
final class PrintDataCommand extends DataCommand {

	private final byte[] printData;

	PrintDataCommand(byte[] printData) {
		super(CommandCode.PRINT_DATA);
		this.printData = printData;
	}

	String data() {
		// 0xFFFF (65535 bytes) is the most a frame's two-byte length can state; an empty array
		// passes this check.
		return this.printData == null || this.printData.length > 0xFFFF ? null : HexUtil.toHexString(this.printData);
	}
}
