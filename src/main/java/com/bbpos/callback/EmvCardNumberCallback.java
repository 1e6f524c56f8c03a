package com.bbpos.callback;

/**
 * Calls the listener's onReturnEmvCardNumber on the main thread.
 */
final class EmvCardNumberCallback implements Runnable {
	private final String cardNumber;

	EmvCardNumberCallback(EmvSwipeDriver driver, String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public final void run() {
		// The card number reaches the listener exactly as it was posted.
		EmvSwipeDriver.listener.onReturnEmvCardNumber(cardNumber);
	}
}
