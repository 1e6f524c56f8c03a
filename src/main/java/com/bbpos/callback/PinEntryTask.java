package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Sends the PIN the user entered (command 0x0A): its digit count, then the digits two to a byte,
 * padded with F, e.g. "12345" gives 05 12 34 5F. A count of at most 12 keeps it apart from cancel
 * (0xFE) and bypass (0xFF).
 */
final class PinEntryTask implements Runnable {
	private final String pin;
	private EmvSwipeDriver device;

	PinEntryTask(EmvSwipeDriver device, String pin) {
		this.device = device;
		this.pin = pin;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.sendPinEntryResult(pin);
			return;
		}
		String digits = pin;
		// An odd digit count is padded with F so hexToBytes gets whole bytes; "123" becomes
		// "123F", giving 12 3F.
		if (digits.length() % 2 != 0) {
			digits = digits + "F";
		}
		byte[] pinBytes = ByteUtils.hexToBytes(digits);
		byte[] payload = new byte[pinBytes.length + 1];
		// The count is the PIN's own length, not the padded one, so "123" sends 03 12 3F.
		payload[0] = (byte) pin.length();
		System.arraycopy(pinBytes, 0, payload, 1, pinBytes.length);
		EmvSwipeDriver.responseHandler.reset();
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x0A, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
