package com.bbpos.callback;

/**
 * A two-byte status frame: the command it answers and a status code. The reader sends these
 * (pending -16, resend -14, not available -15, timeout -13, drop -12, battery low -11, critically
 * low -10); the driver sends them back as acknowledgements.
 */
final class StatusFrame {
	private final byte command;
	private final byte status;

	StatusFrame(byte command, byte status) {
		this.command = command;
		this.status = status;
	}

	/**
	 * The command code as an unsigned value.
	 */
	int getCommand() {
		// For example, 0x87 is stored as -121 and returned as 135.
		return command & 0xFF;
	}

	/**
	 * The status is signed, so the negative codes above compare directly.
	 */
	byte getStatus() {
		return status;
	}
}
