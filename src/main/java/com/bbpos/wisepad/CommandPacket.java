package com.bbpos.wisepad;

/**
 * A long frame: command, status, a two-byte big-endian data length, the data and a check byte.
 * Commands the controller sends carry status 0; frames the links receive carry the reader's
 * status. While a session is set, the data of a command goes out encrypted under the session
 * bytes, unless its flag is 0 (the session initialisation itself).
 */
final class CommandPacket extends CipherBlock {

	/**
	 * Session mode, switched on with the session bytes by WisePadController.setSessionString and
	 * off by its reset.
	 */
	static boolean sessionEnabled = false;
	static byte[] sessionBytes = null;

	private final byte[] data;
	/**
	 * Defaults to 1, so a command is encrypted while a session is set unless the flag is cleared.
	 */
	private byte flag = 1;

	CommandPacket(byte command, byte[] data) {
		this(command, (byte) 0, data);
	}

	CommandPacket(byte command, byte status, byte[] data) {
		super(command, status);
		this.data = data;
	}

	byte[] getData() {
		return this.data;
	}

	void setFlag(byte flag) {
		this.flag = flag;
	}

	@Override
	protected byte[] encryptBlock() {
		byte[] body = this.data;
		// Null or empty data is never encrypted. When data is encrypted, the length field counts
		// the padded ciphertext.
		if (sessionEnabled && sessionBytes != null && this.flag != 0 && body != null && body.length > 0) {
			body = DesCryptoUtil.encryptWithPadding(body, sessionBytes);
		}
		byte[] frame = toFrame(body);
		byte[] packet = new byte[frame.length + 1];
		System.arraycopy(frame, 0, packet, 0, frame.length);
		// The check byte covers the header and the body as sent, after encryption.
		packet[frame.length] = CrcUtil.calculate(frame);
		return packet;
	}

	@Override
	protected byte[] decryptBlock() {
		return toFrame(this.data);
	}

	@Override
	protected CipherBlock duplicate() {
		// The copy refers to the same data array.
		CommandPacket copy = new CommandPacket(getCommand(), getStatus(), this.data);
		copy.flag = this.flag;
		return copy;
	}

	private byte[] toFrame(byte[] body) {
		int length = body == null ? 0 : body.length;
		byte[] frame = new byte[length + 4];
		frame[0] = getCommand();
		frame[1] = getStatus();
		// Big-endian length: 300 gives 01 2C. Lengths above 65535 lose their high bits.
		frame[2] = (byte) (length >> 8);
		frame[3] = (byte) length;
		if (length > 0) {
			System.arraycopy(body, 0, frame, 4, length);
		}
		return frame;
	}
}
