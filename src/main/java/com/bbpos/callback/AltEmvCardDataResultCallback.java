package com.bbpos.callback;

/**
 * Turns the card data TLV into the masked card number and calls the listener's
 * onReturnEmvCardNumber on the main thread. On failure the number is empty, never null.
 */
final class AltEmvCardDataResultCallback implements Runnable {
	private final boolean isSuccess;
	private final String tlv;

	AltEmvCardDataResultCallback(EmvSwipeDriver driver, boolean isSuccess, String tlv) {
		this.isSuccess = isSuccess;
		this.tlv = tlv;
	}

	public final void run() {
		if (!isSuccess) {
			EmvSwipeDriver.listener.onReturnEmvCardNumber("");
			return;
		}
		String maskedPan = (String) EmvSwipeDriver.parseTags(tlv).get("maskedPAN");
		// A result without maskedPAN gives an empty number, as a failure does.
		if (maskedPan == null) {
			maskedPan = "";
		}
		// Padding digits F become X and trailing X are trimmed, e.g. "4111FFFF1111FFFF" becomes
		// "4111XXXX1111".
		maskedPan = maskedPan.replaceAll("[fF]", "X");
		// Only trailing X are trimmed; an X in the middle stays, and an all-padding number becomes
		// empty.
		while (maskedPan.endsWith("X")) {
			maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
		}
		EmvSwipeDriver.listener.onReturnEmvCardNumber(maskedPan);
	}
}
