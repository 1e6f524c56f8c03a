/*
 * Carries a terminal-setting read status and its TLV to the driver's static listener when the
 * runnable is run.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.TerminalSettingStatus;

/**
 * Calls the listener's onReturnReadTerminalSettingResult on the main thread.
 */
final class ReadTerminalSettingCallback implements Runnable {
	private final TerminalSettingStatus terminalSettingStatus;
	private final String tlv;

	ReadTerminalSettingCallback(EmvSwipeDriver driver, TerminalSettingStatus terminalSettingStatus, String tlv) {
		this.terminalSettingStatus = terminalSettingStatus;
		this.tlv = tlv;
	}

	public final void run() {
		// The listener is read when run is called, so the one set at that moment gets the result.
		EmvSwipeDriver.listener.onReturnReadTerminalSettingResult(terminalSettingStatus, tlv);
	}
}
