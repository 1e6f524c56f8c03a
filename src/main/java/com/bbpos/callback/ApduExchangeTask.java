package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

import java.io.ByteArrayOutputStream;

/**
 * Exchanges one APDU with the card as command 0x76, with the same header as the extra APDUs of a
 * batch (1B FF 00 00 and a two-byte length); the answer goes to onApduResponseLegacy.
 */
final class ApduExchangeTask implements Runnable {
	private final String apdu;
	private EmvSwipeDriver device;

	ApduExchangeTask(EmvSwipeDriver device, String apdu) {
		this.device = device;
		this.apdu = apdu;
	}

	public final void run() {
		// Nothing is sent when ensureInitialized fails.
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			EmvSwipeDriver.emvController.viposExchangeApdu(apdu);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		byte[] encoded = ByteUtils.hexToBytes(apdu);
		ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
		cmdStream.write(ProtocolConstants.commandPrefix);
		cmdStream.write(0x1B);
		cmdStream.write((byte) 0xFF);
		cmdStream.write(0);
		cmdStream.write(0);
		// Length as two bytes, high byte first, e.g. a 261-byte APDU gives 01 05; more than 65535
		// bytes does not fit.
		cmdStream.write((encoded.length >> 8) & 0xFF);
		cmdStream.write(encoded.length & 0xFF);
		cmdStream.write(encoded, 0, encoded.length);
		// A refused send is reported as DEVICE_BUSY with an empty message.
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x76, cmdStream.toByteArray()))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
