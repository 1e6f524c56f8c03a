/*
 * Sends one APDU to the card. In EMV mode the APDU and the maximum response length go to the EMV
 * controller's sendApdu; otherwise they go out as a 0x78 frame built here, and a refused send is
 * reported as DEVICE_BUSY.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * Sends an APDU to the card (command 0x78): the maximum response length in two bytes, high byte
 * first, then the APDU.
 */
final class SendApduTask implements Runnable {
	private final String apdu;
	private final int maxResponseLength;
	private EmvSwipeDriver device;

	SendApduTask(EmvSwipeDriver device, String apdu, int maxResponseLength) {
		this.device = device;
		this.apdu = apdu;
		this.maxResponseLength = maxResponseLength;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("apdu", apdu);
			params.put("apduLength", maxResponseLength);
			EmvSwipeDriver.emvController.sendApdu(params);
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
		// The length is written as 16 bits, high byte first: 258 (0x0102) gives 0x01 then 0x02,
		// and a value above 65535 keeps only its low 16 bits.
		cmdStream.write((maxResponseLength >> 8) & 0xFF);
		cmdStream.write(maxResponseLength & 0xFF);
		byte[] encoded = ByteUtils.hexToBytes(apdu);
		cmdStream.write(encoded, 0, encoded.length);
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x78, cmdStream.toByteArray()))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
