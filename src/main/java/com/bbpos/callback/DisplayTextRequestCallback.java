/*
 * Wraps one display message in a task the driver can post, passing the value through unchanged.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.DisplayMessage;

/**
 * Calls the listener's onRequestDisplayText on the main thread.
 */
final class DisplayTextRequestCallback implements Runnable {
	private final DisplayMessage displayText;

	DisplayTextRequestCallback(EmvSwipeDriver driver, DisplayMessage displayText) {
		this.displayText = displayText;
	}

	/**
	 * The listener used is the one held when the task runs.
	 */
	public final void run() {
		EmvSwipeDriver.listener.onRequestDisplayText(displayText);
	}
}
