/*
 * Sends the terminal time to the reader. In EMV mode the string goes to the EMV controller;
 * otherwise the bytes the caller built go in a 0x80 frame.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Sends the terminal time, six bytes read as decimal pairs from "YYMMDDhhmmss" (command 0x80).
 */
final class TerminalTimeTask implements Runnable {
	private final String terminalTime;
	private final byte[] terminalTimeBytes;
	private EmvSwipeDriver device;

	TerminalTimeTask(EmvSwipeDriver device, String terminalTime, byte[] terminalTimeBytes) {
		this.device = device;
		this.terminalTime = terminalTime;
		this.terminalTimeBytes = terminalTimeBytes;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.sendTerminalTime(terminalTime);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		// Both forms come from the caller and are not checked against each other here, so the
		// caller has to keep them in step.
		byte[] payload = terminalTimeBytes;
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x80, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
