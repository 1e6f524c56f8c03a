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
 * A Bluetooth link opens with the host's handshake: a frame of its own, length-prefixed (0x55,
 * byte 1 = N, N + 3 bytes in all). This reader sends it back with its first byte 00, which tells
 * the host it speaks this protocol (a reader of WisePadController's protocol sends it back as it
 * is). The handshake is not kept in received.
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
 *
 * The card check, EMV transaction, PIN, phone number and print commands (10 to 28) and the
 * reader's requests and results while they run (90 to A0), as BBDeviceController's reader
 * protocol has them: 10 check card (DF8301 mode) is answered with the card once there is one (p1
 * cardResult, its TLV), or F2 when 18 cancels it; 11 start EMV runs the transaction below; 12 PIN
 * entry (5A PAN) asks for the PIN on the keypad and answers with its ISO 9564 format 0 block (CE,
 * not encrypted by this stand-in, with C5 KSN), or, with no pin, asks for it on the phone and
 * waits for 26 (99 the block, answered in CE), 24 bypass or 25 cancel (p1 ENTERED 0, BYPASS 1,
 * CANCEL 2); 13 phone number answers it (DF830A) or waits for 27 cancel (p1 2); 14 printing
 * (DF8308 receipts) asks for each receipt's data (A0) and waits for 28 print data, then answers
 * p1 00, or 01 without paper; 1B enable amount input answers and sends the amount keyed in (94).
 * The commands the host answers or cancels with are answered p1 00, or 01 when nothing waits
 * for them.
 *
 * The EMV transaction: 91 started, 90 waiting for a card (the mode asked for, 01 insert), 9D
 * when the card holds no PAN (5A: it is to be keyed in); then each request the host answers, in
 * turn: 92 the amount (19, or 1A cancels; 93 tells whether the cardholder confirmed it), 95 the
 * application when the card holds more than one (1D DF8306 index, or 1E cancels), 98 the terminal
 * time (20), 96 the PIN on the keypad when there is a pin (with 9B PIN OK), 9A the cardholder ID to
 * verify when there is one (22, DF8307 00 yes), 97 online processing (9B processing; the card's
 * TLV and 9F02; 1F with 8A 3030 approves), 99 the final confirm (21, DF8307 00 yes). It ends with
 * 9B the outcome, 9C, 9E the batch data when it went online, 9F the reversal when the host
 * approved online and the transaction did not go through, and the answer to 11: p1 the result (00
 * approved, 01 terminated, 02 declined, 03 cancelled, 05 no card).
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
	 * The card inserted: its EMV data (TLV: 5A its number, 5F24, 57, ...), its balance (TLV) and
	 * its ATR, empty while there is none, and the result a card check reports for it (its DataType
	 * position, 01 ICC); the number of a card swiped, empty while none.
	 */
	public String card = "";
	public String balance = "";
	public String atr = "";
	public String swipedCardNumber = "";
	/**
	 * The same KSN goes with every answer here and never changes; under DUKPT, the scheme a KSN
	 * belongs to, a reader advances its counter with each encryption, so no two answers share one.
	 */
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
	public int cardResult = 1;
	public boolean confirmsAmount = true;
	/**
	 * The amount keyed in on the reader (twelve digits) once the host enables amount input.
	 */
	public String keyedAmount;
	/**
	 * The card's application labels; more than one makes the reader ask which one.
	 */
	public final List<String> applications = new ArrayList<String>();
	/**
	 * The cardholder ID (TLV) the reader asks the host to verify, null when it does not ask.
	 */
	public String idToVerify;
	/**
	 * The PIN the cardholder keys in on the reader, null when it is entered on the phone; the phone
	 * number keyed in, null when none is.
	 */
	public String pin;
	public String phoneNumber;
	public boolean paper = true;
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

	/**
	 * The first byte of the link handshake.
	 */
	private static final byte HANDSHAKE = 0x55;

	private volatile Link link;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	// what waits: a card, the PIN, the phone number; the receipts to print and those printed; the
	// EMV transaction's step (-1: none runs), its amount and online result
	private boolean checking;
	private boolean pinWaiting;
	private boolean phoneWaiting;
	private int receipts;
	private int printed;
	private int step = -1;
	private String amount = "";
	private String online;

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
			while (in.length - start >= 5) {
				int end = start + (in[start] == HANDSHAKE ? (in[start + 1] & 255) + 3 : ((in[start + 3] & 255) << 8 | in[start + 4] & 255) + 5);
				if (end > in.length) {
					break;
				}
				frames.add(Arrays.copyOfRange(in, start, end));
				start = end;
			}
			this.pending.reset();
			this.pending.write(in, start, in.length - start);
		}
		for (byte[] frame : frames) {
			if (frame[0] == HANDSHAKE) {
				frame[0] = 0;
				this.link.transmit(frame);
				continue;
			}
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
						found.append(ReaderResponder.capkTlv(capk));
					}
				}
				send(code, code == 0x31 && found.length() == 0 ? 1 : 0, found.toString());
				break;
			case 0x32:
				String[] stored = new String[ReaderResponder.CAPK_TAGS.length];
				for (int i = 0; i < stored.length; i++) {
					stored[i] = ReaderResponder.value(tags, ReaderResponder.CAPK_TAGS[i]);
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
				send(code, 0, tlv("CE", xor(ReaderResponder.pinBlock(pin, pan), this.sessionKey)) + tlv("C5", this.ksn));
				break;
			case 0x41:
				String key = ReaderResponder.value(tags, "DF827D");
				String clear = xor(key.substring(2, key.length() - 6), this.masterKey);
				boolean taken = clear.substring(0, 6).equalsIgnoreCase(key.substring(key.length() - 6));
				this.sessionKey = taken ? clear : this.sessionKey;
				send(code, taken ? 0 : 1, "");
				break;
			case 0x10: case 0x11: case 0x12: case 0x13: case 0x14: case 0x18: case 0x19: case 0x1A: case 0x1B: case 0x1C:
			case 0x1D: case 0x1E: case 0x1F: case 0x20: case 0x21: case 0x22: case 0x23: case 0x24: case 0x25: case 0x26:
			case 0x27: case 0x28:
				transaction(code, tags);
				break;
			default:
				send(code, 0xF0, "");
				break;
		}
	}

	/**
	 * The card check, EMV transaction, PIN, phone number and print commands.
	 */
	private synchronized void transaction(int code, List<String[]> tags) {
		switch (code) {
			case 0x10:
				send(0x90, Integer.parseInt(ReaderResponder.value(tags, "DF8301"), 16), "");
				this.checking = true;
				presentCard();
				break;
			case 0x18:
				send(code, this.checking ? 0 : 1, "");
				if (this.checking) {
					this.checking = false;
					send(0x10, 0xF2, "");
				}
				break;
			case 0x11:
				String mode = ReaderResponder.value(tags, "DF8301");
				send(0x91, 0, "");
				send(0x90, mode.isEmpty() ? 1 : Integer.parseInt(mode, 16), "");
				if (this.card.isEmpty()) {
					finish(5);
					break;
				}
				if (ReaderResponder.value(ReaderResponder.parse(this.card), "5A").isEmpty()) {
					send(0x9D, 0, "");
				}
				this.step = 0;
				next();
				break;
			case 0x12:
				String pan = ReaderResponder.value(tags, "5A");
				this.pinWaiting = this.pin == null;
				send(0x96, this.pinWaiting ? 0 : 1, "");
				if (this.pin != null) {
					send(0x12, 0, tlv("CE", ReaderResponder.pinBlock(this.pin, pan)) + tlv("C5", this.ksn));
				}
				break;
			case 0x24:
			case 0x25:
			case 0x26:
				send(code, this.pinWaiting ? 0 : 1, "");
				if (this.pinWaiting) {
					this.pinWaiting = false;
					send(0x12, code == 0x26 ? 0 : code - 0x23, code == 0x26 ? tlv("CE", ReaderResponder.value(tags, "99")) + tlv("C5", this.ksn) : "");
				}
				break;
			case 0x13:
				this.phoneWaiting = this.phoneNumber == null;
				if (this.phoneNumber != null) {
					send(0x13, 0, tlv("DF830A", ReaderResponder.hex(this.phoneNumber.getBytes(StandardCharsets.US_ASCII))));
				}
				break;
			case 0x27:
				send(code, this.phoneWaiting ? 0 : 1, "");
				if (this.phoneWaiting) {
					this.phoneWaiting = false;
					send(0x13, 2, "");
				}
				break;
			case 0x14:
				this.receipts = Integer.parseInt(ReaderResponder.value(tags, "DF8308"), 16);
				this.printed = 0;
				print();
				break;
			case 0x28:
				send(code, this.printed < this.receipts ? 0 : 1, "");
				if (this.printed < this.receipts) {
					this.printed++;
					print();
				}
				break;
			case 0x1B:
				send(code, 0, "");
				if (this.keyedAmount != null) {
					send(0x94, 0, tlv("9F02", this.keyedAmount) + tlv("9F03", "000000000000") + tlv("5F2A", ReaderResponder.value(tags, "5F2A")));
				}
				break;
			case 0x1C:
			case 0x23:
				send(code, 0, "");
				break;
			default:
				emv(code, tags);
				break;
		}
	}

	/**
	 * Presents the card to a card check under way, which reports it.
	 */
	private void presentCard() {
		if (this.checking && !this.card.isEmpty()) {
			this.checking = false;
			send(0x10, this.cardResult, this.card);
		}
	}

	/**
	 * Asks for the next receipt's print data or, all printed (or without paper), answers 14.
	 */
	private void print() {
		if (this.printed < this.receipts && this.paper) {
			send(0xA0, this.printed, "00");
		} else {
			this.receipts = 0;
			send(0x14, this.paper ? 0 : 1, "");
		}
	}

	/**
	 * The host's answer to the EMV request of the current step, or its cancel.
	 */
	private void emv(int code, List<String[]> tags) {
		int[] answers = { 0x19, 0x1D, 0x20, 0x22, 0x1F, 0x21 };
		boolean cancel = this.step >= 0 && this.step < 2 && code == answers[this.step] + 1;
		if (this.step < 0 || code != answers[this.step] && !cancel) {
			send(code, 1, "");
			return;
		}
		String index = ReaderResponder.value(tags, "DF8306");
		if (code == 0x1D && Integer.parseInt("0" + index, 16) >= this.applications.size()) {
			send(code, 0xF1, "");
			return;
		}
		send(code, 0, "");
		boolean yes = ReaderResponder.value(tags, "DF8307").equals("00");
		if (code == 0x19) {
			this.amount = ReaderResponder.value(tags, "9F02");
			send(0x93, this.confirmsAmount ? 0 : 1, "");
		}
		if (cancel || code == 0x19 && !this.confirmsAmount || code == 0x21) {
			finish(code == 0x21 && yes ? 0 : 3);
			return;
		}
		if (code == 0x22 && !yes) {
			finish(2);
			return;
		}
		if (code == 0x1F) {
			this.online = ReaderResponder.value(tags, "8A");
			if (!this.online.equals("3030")) {
				finish(this.online.isEmpty() ? 1 : 2);
				return;
			}
		}
		this.step++;
		next();
	}

	/**
	 * Sends the request of the current step, skipping those this transaction has no need of.
	 */
	private void next() {
		if (this.step == 1 && this.applications.size() < 2) {
			this.step = 2;
		}
		if (this.step == 3 && this.pin != null) {
			send(0x96, 1, "");
			send(0x9B, 0x15, "");
		}
		if (this.step == 3 && this.idToVerify == null) {
			this.step = 4;
		}
		switch (this.step) {
			case 0:
				send(0x92, 0, "");
				break;
			case 1:
				StringBuilder labels = new StringBuilder();
				for (String label : this.applications) {
					labels.append(tlv("50", ReaderResponder.hex(label.getBytes(StandardCharsets.US_ASCII))));
				}
				send(0x95, 0, labels.toString());
				break;
			case 2:
				send(0x98, 0, "");
				break;
			case 3:
				send(0x9A, 0, this.idToVerify);
				break;
			case 4:
				send(0x9B, 0x18, "");
				send(0x97, 0, this.card + tlv("9F02", this.amount));
				break;
			default:
				send(0x99, 0, "");
				break;
		}
	}

	/**
	 * Ends the EMV transaction with its result (a ConfirmType position): what to show (approved,
	 * declined or terminated), the batch data when it went online, a reversal when the host
	 * approved online and the transaction did not go through.
	 */
	private void finish(int result) {
		send(0x9B, result == 0 ? 0x02 : result == 2 ? 0x09 : 0x1E, "");
		send(0x9C, 0, "");
		if (this.online != null) {
			String data = this.card + tlv("9F02", this.amount) + tlv("8A", this.online);
			send(0x9E, 0, data);
			if (this.online.equals("3030") && result != 0) {
				send(0x9F, 0, data);
			}
		}
		send(0x11, result, "");
		this.step = -1;
		this.online = null;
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
