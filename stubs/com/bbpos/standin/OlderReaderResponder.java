package com.bbpos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the stand-in for the card reader (test code; the reader itself can't be had here): an
 * older reader, the kind com.bbpos.callback's driver runs on the audio jack. It speaks the frames
 * of ReaderResponder and leaves every command to it (device info 08, CAPK location 66, ...) but
 * two: the setting request 50, answered with its setting bytes (not TLV), and the APDU command 76.
 * None of the project's code is used here.
 *
 * A 76 carries, after the prefix byte, either one APDU (1B FF 00 00, two-byte length, the APDU)
 * or an entry of a tag table (class, tag id, value), each answered D1 with the response the
 * caller gives for it in ReaderResponder's apdus, 6D00 for any other.
 */
public final class OlderReaderResponder implements Responder {

	public final ReaderResponder answers = new ReaderResponder();
	/**
	 * The setting bytes (hex), the firmware version first.
	 */
	public String settings = "070B63";
	/**
	 * The commands heard, "command:data" in hex.
	 */
	public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void onCommand(int command, int status, byte[] data, Link link) {
		String body = ReaderResponder.hex(data);
		this.heard.add(String.format("%02X:", command) + body);
		if (command == 0x50) {
			link.send(0x50, 0, ReaderResponder.bytes(this.settings));
		} else if (command == 0x76) {
			String apdu = body.startsWith("1BFF0000", 2) ? body.substring(14) : body.substring(2);
			String response = this.answers.apdus.getOrDefault(apdu, "6D00");
			link.send(0x76, 0, ReaderResponder.bytes(ReaderResponder.tlv("D1", response)));
		} else {
			this.answers.onCommand(command, status, data, link);
		}
	}
}
