package com.bbpos.callback;

import com.bbpos.wisepad.HexUtil;

/**
 * Byte helpers of the driver. The hex decoding is the shared HexUtil one.
 */
final class ByteUtils {
	/**
	 * The driver most recently created.
	 */
	static EmvSwipeDriver driver;

	static byte[] hexToBytes(String hex) {
		return HexUtil.hexToBytes(hex);
	}

	/**
	 * The command prefix followed by the data, the payload most commands carry.
	 */
	static byte[] withPrefix(byte[] data) {
		// One byte longer than data, e.g. 3 data bytes give 4; an empty array gives the prefix
		// alone.
		byte[] payload = new byte[data.length + 1];
		payload[0] = ProtocolConstants.commandPrefix;
		System.arraycopy(data, 0, payload, 1, data.length);
		return payload;
	}
}
