/*
 * Tells the driver's static listener which card reader type it is waiting on, passing the stored
 * value when run is called.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.CardReaderType;

/**
 * Calls the listener's onWaitingForCard on the main thread.
 */
final class WaitingForCardCallback implements Runnable {
	private final CardReaderType checkCardMode;

	WaitingForCardCallback(EmvSwipeDriver driver, CardReaderType checkCardMode) {
		this.checkCardMode = checkCardMode;
	}

	public final void run() {
		EmvSwipeDriver.listener.onWaitingForCard(checkCardMode);
	}
}
