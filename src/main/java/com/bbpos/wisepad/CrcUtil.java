package com.bbpos.wisepad;

/**
 * The one-byte check that closes every frame: all bytes XORed together.
 */
final class CrcUtil {

	private CrcUtil() {
	}

	/**
	 * An empty array gives 0, and the order of the bytes does not change the result.
	 */
	static byte calculate(byte[] data) {
		byte crc = 0;
		for (int i = 0; i < data.length; i++) {
			crc ^= data[i];
		}
		return crc;
	}
}
