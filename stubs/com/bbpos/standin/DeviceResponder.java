package com.bbpos.standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the card reader (test code; the reader itself can't be had here): a
 * reader that speaks BBDeviceController's protocol. It reads the frames the host writes and
 * answers each from the values its caller gives it in the public fields; it sends its notices when
 * told. CardReaderStandIn (classic, LE) and UsbReaderStandIn carry its bytes. None of the
 * project's code is used here.
 *
 * Layouts: a frame, either way, is code, p1, p2, a two-byte big-endian length and the data (TLV).
 * An answer has the code of the command, p2 00 and in p1 the result: 00 success, 01 failure (or
 * the position of the result among the listener's enum constants), F0 unknown command. A notice
 * has a code from 80 on and its value in p1. The answers: 01 device info: C1 firmware version, C2
 * serial number, C3 battery level. 02 CAPK location: for the RID (DF824B) and index (9F22) asked
 * for, DF824A its location, or result 01. 03 settings: the TLVs in the E0 or E1 container are
 * written where the tag is one of the settings, each answered with its tag and a status byte, 00
 * written or 01 not allowed to change; p1 is the first status that is not 00. 04 APDU: DF2B the
 * response APDU to the command APDU in DF2B.
 */
public final class DeviceResponder {

	public String firmwareVersion = "0102";
	public String serialNumber = "";
	public String batteryLevel = "64";
	/**
	 * CAPKs, each {location, rid, index} (hex).
	 */
	public final List<String[]> capks = new ArrayList<String[]>();
	/**
	 * Command APDU to response APDU; any other APDU is answered 6D00.
	 */
	public final Map<String, String> apdus = new LinkedHashMap<String, String>();
	/**
	 * Settings, tag to value (hex); only these tags can be written.
	 */
	public final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/**
	 * While set, the reader takes frames and answers none.
	 */
	public volatile boolean silent;
	/**
	 * Every frame the host wrote, in hex, in order.
	 */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The link that carries the reader's bytes to the host.
	 */
	interface Link {
		void transmit(byte[] bytes);
	}

	private volatile Link link;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	void attach(Link link) {
		this.link = link;
		synchronized (this.pending) {
			this.pending.reset();
		}
	}

	/**
	 * Bytes from the host: each whole frame is answered; a part waits for the rest.
	 */
	void fromHost(byte[] bytes, int length) {
		List<byte[]> frames = new ArrayList<byte[]>();
		synchronized (this.pending) {
			this.pending.write(bytes, 0, length);
			byte[] in = this.pending.toByteArray();
			int start = 0;
			while (in.length - start >= 5 && in.length - start >= ((in[start + 3] & 255) << 8 | in[start + 4] & 255) + 5) {
				int end = start + ((in[start + 3] & 255) << 8 | in[start + 4] & 255) + 5;
				frames.add(Arrays.copyOfRange(in, start, end));
				start = end;
			}
			this.pending.reset();
			this.pending.write(in, start, in.length - start);
		}
		for (byte[] frame : frames) {
			this.received.add(ReaderResponder.hex(frame));
			if (!this.silent) {
				answer(frame[0] & 255, ReaderResponder.hex(Arrays.copyOfRange(frame, 5, frame.length)));
			}
		}
	}

	private void answer(int code, String data) {
		List<String[]> tags = ReaderResponder.parse(data);
		switch (code) {
			case 0x01:
				send(code, 0, tlv("C1", this.firmwareVersion) + tlv("C2", this.serialNumber) + tlv("C3", this.batteryLevel));
				break;
			case 0x02:
				for (String[] capk : this.capks) {
					if (capk[1].equalsIgnoreCase(ReaderResponder.value(tags, "DF824B")) && capk[2].equalsIgnoreCase(ReaderResponder.value(tags, "9F22"))) {
						send(code, 0, tlv("DF824A", capk[0]));
						return;
					}
				}
				send(code, 1, "");
				break;
			case 0x03:
				StringBuilder statuses = new StringBuilder();
				int result = 0;
				for (String[] setting : ReaderResponder.parse(tags.isEmpty() ? "" : tags.get(0)[1])) {
					int status = this.settings.containsKey(setting[0]) ? 0 : 1;
					if (status == 0) {
						this.settings.put(setting[0], setting[1]);
					} else if (result == 0) {
						result = status;
					}
					statuses.append(tlv(setting[0], String.format("%02X", status)));
				}
				send(code, result, statuses.toString());
				break;
			case 0x04:
				String response = this.apdus.get(ReaderResponder.value(tags, "DF2B").toUpperCase());
				send(code, 0, tlv("DF2B", response != null ? response : "6D00"));
				break;
			default:
				send(code, 0xF0, "");
				break;
		}
	}

	/**
	 * Sends a notice of the reader: its code (from 80 on), its value and its data (hex).
	 */
	public void notice(int code, int value, String data) {
		send(code, value, data);
	}

	private void send(int code, int result, String data) {
		byte[] body = ReaderResponder.bytes(data);
		byte[] frame = new byte[body.length + 5];
		frame[0] = (byte) code;
		frame[1] = (byte) result;
		frame[3] = (byte) (body.length >> 8);
		frame[4] = (byte) body.length;
		System.arraycopy(body, 0, frame, 5, body.length);
		Link link = this.link;
		if (link != null) {
			link.transmit(frame);
		}
	}

	private static String tlv(String tag, String value) {
		return value == null || value.isEmpty() ? "" : ReaderResponder.tlv(tag, value);
	}
}
