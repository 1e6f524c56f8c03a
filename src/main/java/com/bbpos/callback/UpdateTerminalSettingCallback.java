/*
 * Carries the status of a terminal-setting update to the driver's static listener, which is looked
 * up when run is called.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.TerminalSettingStatus;

/**
 * Calls the listener's onReturnUpdateTerminalSettingResult on the main thread.
 */
final class UpdateTerminalSettingCallback implements Runnable {
	private final TerminalSettingStatus terminalSettingStatus;

	UpdateTerminalSettingCallback(EmvSwipeDriver driver, TerminalSettingStatus terminalSettingStatus) {
		this.terminalSettingStatus = terminalSettingStatus;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
	}
}
