package com.bbpos.device;

/**
 * Runnable that sends the terminal time, given as "YYMMDDhhmmss": 9A the date, 9F21 the time.
 */
final class TerminalTimeCommand extends DataCommand {

	private final String terminalTime;

	TerminalTimeCommand(String terminalTime) {
		super(CommandCode.TERMINAL_TIME);
		this.terminalTime = terminalTime;
	}

	String data() {
		// Anything but exactly twelve digits gives null. For "123456789012", 9A gets "123456" and
		// 9F21 gets "789012".
		return this.terminalTime.matches("\\d{12}") ? tlv(this.terminalTime.substring(0, 6), "9A") + tlv(this.terminalTime.substring(6), "9F21") : null;
	}
}
