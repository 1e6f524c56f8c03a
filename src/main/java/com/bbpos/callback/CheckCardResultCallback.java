package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.CardDetection;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnCheckCardResult on the main thread; ICC and MCR results wait 100 ms
 * before the call.
 */
final class CheckCardResultCallback implements Runnable {
	private final CardDetection cardStatus;
	private final Hashtable decodeData;

	CheckCardResultCallback(EmvSwipeDriver driver, CardDetection cardStatus, Hashtable decodeData) {
		this.cardStatus = cardStatus;
		this.decodeData = decodeData;
	}

	public final void run() {
		// Results other than ICC and MCR are delivered without the pause.
		if (cardStatus == CardDetection.ICC || cardStatus == CardDetection.MCR) {
			try {
				// An interrupt only shortens the wait; the call is still made.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		EmvSwipeDriver.listener.onReturnCheckCardResult(cardStatus, decodeData);
	}
}
