package com.bbpos.callback;

/**
 * A command frame: the command code, a status byte and the data. Frames sent to the reader carry
 * status 0x00; frames from the reader carry the status it reports.
 */
final class CommandFrame {
	private final byte command;
	private final byte status;
	private final byte[] data;

	CommandFrame(byte command, byte[] data) {
		this(command, (byte) 0x00, data);
	}

	CommandFrame(byte command, byte status, byte[] data) {
		this.command = command;
		this.status = status;
		// A null payload becomes an empty array, so getData never returns null and callers can
		// always read its length.
		this.data = data == null ? new byte[0] : data;
	}

	/**
	 * The command code as an unsigned value, e.g. 0x86 gives 134.
	 */
	int getCommand() {
		return command & 0xFF;
	}

	byte getStatus() {
		return status;
	}

	byte[] getData() {
		return data;
	}
}
