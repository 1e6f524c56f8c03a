package com.bbpos.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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
 *
 * 30 the CAPKs, each DF824A location, DF824B RID, 9F22 index, DF824D exponent, DF8250 size,
 * DF824E modulus, DF824F checksum; 31 the one at the location in DF824A (01 none); 32 stores the
 * CAPK sent (in those tags) at its location. 33 the reports, DF24 index and 50 label each; 34 the
 * report of the index in DF24 (01 none). 35 and 36 the load and transaction log entries that hold
 * every TLV sent, each in an E1. 37 the card's TLV, 38 its 5A, 39 its balance (01 no card). 3A
 * p1 the swiped card's DataType position (00 none, 04 a magnetic stripe card), 5A its number. 3B
 * the settings of the tags listed in 5C, p1 01 when one of them is not kept. 3C powers the card on:
 * C5 KSN, D0 ATR (01 no card); 3D powers it off (01 it was not on); 3E D1 the response APDU to the
 * APDU in DF2B (01 no card powered). 3F D2 the data in DF8270 encrypted, 40 CE the PIN block
 * (ISO format 0) of the PIN in DF8271 (text) and the PAN in DF03, encrypted, each with C5 KSN.
 * 41 takes the session key in DF827D (key index, key encrypted under the master key, check
 * value): 01 when the check value is not the key's. Its "cipher": XOR with the key repeated; the
 * check value is the first three bytes of zeros encrypted, so of the key itself.
 */
public final class DeviceResponder {

	public String firmwareVersion = "0102";
	public String serialNumber = "";
	public String batteryLevel = "64";
	/**
	 * CAPKs, each {location, rid, index} or {location, rid, index, exponent, size, modulus,
	 * checksum} (hex).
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
	 * EMV reports by application index (hex), each {label (text), report (TLV)}.
	 */
	public final Map<String, String[]> reports = new LinkedHashMap<String, String[]>();
	/**
	 * The EMV load log and transaction log, one TLV an entry.
	 */
	public final List<String> loadLog = new ArrayList<String>();
	public final List<String> transactionLog = new ArrayList<String>();
	/**
	 * The card inserted: its EMV data (TLV, 5A its number), its balance (TLV) and its ATR, empty
	 * while there is none; the number of a card swiped, empty while none.
	 */
	public String card = "";
	public String balance = "";
	public String atr = "";
	public String swipedCardNumber = "";
	public String ksn = "FFFF9876543210E00001";
	/**
	 * The master key session keys come encrypted under, and the session key data is encrypted
	 * under (hex).
	 */
	public String masterKey = "";
	public String sessionKey = "";
	private boolean powered;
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
			case 0x30:
			case 0x31:
				StringBuilder found = new StringBuilder();
				for (String[] capk : this.capks) {
					if (code == 0x30 || capk[0].equalsIgnoreCase(ReaderResponder.value(tags, "DF824A"))) {
						for (int i = 0; i < capk.length; i++) {
							found.append(tlv(CAPK_TAGS[i], capk[i]));
						}
					}
				}
				send(code, code == 0x31 && found.length() == 0 ? 1 : 0, found.toString());
				break;
			case 0x32:
				String[] stored = new String[CAPK_TAGS.length];
				for (int i = 0; i < stored.length; i++) {
					stored[i] = ReaderResponder.value(tags, CAPK_TAGS[i]);
				}
				this.capks.removeIf(capk -> capk[0].equalsIgnoreCase(stored[0]));
				this.capks.add(stored);
				send(code, 0, "");
				break;
			case 0x33:
				StringBuilder reports = new StringBuilder();
				for (Map.Entry<String, String[]> report : this.reports.entrySet()) {
					reports.append(tlv("DF24", report.getKey())).append(tlv("50", ReaderResponder.hex(report.getValue()[0].getBytes(StandardCharsets.UTF_8))));
				}
				send(code, 0, reports.toString());
				break;
			case 0x34:
				String[] report = this.reports.get(ReaderResponder.value(tags, "DF24").toUpperCase());
				send(code, report == null ? 1 : 0, report == null ? "" : report[1]);
				break;
			case 0x35:
			case 0x36:
				StringBuilder entries = new StringBuilder();
				for (String entry : code == 0x35 ? this.loadLog : this.transactionLog) {
					boolean holds = true;
					for (String[] filter : tags) {
						holds &= ReaderResponder.value(ReaderResponder.parse(entry), filter[0]).equalsIgnoreCase(filter[1]);
					}
					entries.append(holds ? tlv("E1", entry) : "");
				}
				send(code, 0, entries.toString());
				break;
			case 0x37:
			case 0x38:
			case 0x39:
				String answer = code == 0x37 ? this.card : code == 0x38 ? tlv("5A", ReaderResponder.value(ReaderResponder.parse(this.card), "5A")) : this.balance;
				send(code, this.card.isEmpty() ? 1 : 0, this.card.isEmpty() ? "" : answer);
				break;
			case 0x3A:
				send(code, this.swipedCardNumber.isEmpty() ? 0 : 4, tlv("5A", this.swipedCardNumber));
				break;
			case 0x3B:
				StringBuilder read = new StringBuilder();
				int missing = 0;
				String list = ReaderResponder.value(tags, "5C");
				for (int i = 0, end; i < list.length(); i = end) {
					end = i + 2;
					if ((Integer.parseInt(list.substring(i, end), 16) & 0x1F) == 0x1F) {
						while ((Integer.parseInt(list.substring(end, end + 2), 16) & 0x80) != 0) {
							end += 2;
						}
						end += 2;
					}
					String value = this.settings.get(list.substring(i, end).toUpperCase());
					missing |= value == null ? 1 : 0;
					read.append(value == null ? "" : ReaderResponder.tlv(list.substring(i, end).toUpperCase(), value));
				}
				send(code, missing, read.toString());
				break;
			case 0x3C:
				this.powered = !this.atr.isEmpty();
				send(code, this.powered ? 0 : 1, this.powered ? tlv("C5", this.ksn) + tlv("D0", this.atr) : "");
				break;
			case 0x3D:
				send(code, this.powered ? 0 : 1, "");
				this.powered = false;
				break;
			case 0x3E:
				String reply = this.apdus.get(ReaderResponder.value(tags, "DF2B").toUpperCase());
				send(code, this.powered ? 0 : 1, this.powered ? tlv("D1", reply != null ? reply : "6D00") : "");
				break;
			case 0x3F:
				send(code, 0, tlv("D2", xor(ReaderResponder.value(tags, "DF8270"), this.sessionKey)) + tlv("C5", this.ksn));
				break;
			case 0x40:
				String pin = new String(ReaderResponder.bytes(ReaderResponder.value(tags, "DF8271")), StandardCharsets.US_ASCII);
				String pan = ReaderResponder.value(tags, "DF03");
				String pinField = (String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFFFF").substring(0, 16);
				String panField = "0000000000000000" + pan.substring(0, pan.length() - 1);
				panField = "0000" + panField.substring(panField.length() - 12);
				send(code, 0, tlv("CE", xor(xor(pinField, panField), this.sessionKey)) + tlv("C5", this.ksn));
				break;
			case 0x41:
				String key = ReaderResponder.value(tags, "DF827D");
				String clear = xor(key.substring(2, key.length() - 6), this.masterKey);
				boolean taken = clear.substring(0, 6).equalsIgnoreCase(key.substring(key.length() - 6));
				this.sessionKey = taken ? clear : this.sessionKey;
				send(code, taken ? 0 : 1, "");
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

	private static final String[] CAPK_TAGS = { "DF824A", "DF824B", "9F22", "DF824D", "DF8250", "DF824E", "DF824F" };

	/**
	 * The data XORed with the key, the key repeated over it.
	 */
	private static String xor(String data, String key) {
		byte[] bytes = ReaderResponder.bytes(data);
		byte[] with = ReaderResponder.bytes(key);
		for (int i = 0; i < bytes.length && with.length > 0; i++) {
			bytes[i] ^= with[i % with.length];
		}
		return ReaderResponder.hex(bytes);
	}

	private static String tlv(String tag, String value) {
		return value == null || value.isEmpty() ? "" : ReaderResponder.tlv(tag, value);
	}
}
