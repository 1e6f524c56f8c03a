package com.bbpos.device;

/**
 * One frame of the reader protocol: a command to the reader, or a frame the reader sends. Its
 * code, two parameter bytes and the TLV data.
 */
final class Command {
	final byte code;
	final byte param1;
	final byte param2;
	final byte[] data;

	Command(byte code, byte param1, byte param2, byte[] data) {
		this.code = code;
		this.param1 = param1;
		this.param2 = param2;
		// Null data becomes empty, so toBytes writes a length of 0.
		this.data = data != null ? data : new byte[0];
	}

	/**
	 * The frame as it goes over the link: code, the two parameter bytes, the data length as two
	 * bytes (high byte first), then the data. A raw command is its data alone.
	 */
	byte[] toBytes() {
		if (code == CommandCode.RAW) {
			// The same array is returned, not a copy.
			return data;
		}
		byte[] frame = new byte[5 + data.length];
		frame[0] = code;
		frame[1] = param1;
		frame[2] = param2;
		// E.g. 300 bytes give 0x01 then 0x2C; lengths over 65535 lose their high bits.
		frame[3] = (byte) (data.length >> 8);
		frame[4] = (byte) data.length;
		System.arraycopy(data, 0, frame, 5, data.length);
		return frame;
	}
}
