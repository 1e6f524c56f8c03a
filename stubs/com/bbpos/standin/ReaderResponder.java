package com.bbpos.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the stand-in for the card reader (test code; the reader itself can't be had here): what a
 * plain reader answers to WisePadController's commands, from the card, keys and settings its
 * caller gives it in the public fields. None of the project's code is used here.
 *
 * Layouts: a command is answered with a status frame (command, 00 done, F1 not available, F7 busy)
 * or a long frame with the same command; the reader's own requests carry the command that answers
 * them, its notices during a card check or an EMV transaction carry 7A (FA) or 86. Data is TLV;
 * EMV data keeps its EMV tags, the reader's own fields are C0 result (00 success, 01 failure, or
 * the position of the result among the listener's enum constants), C1 firmware version, C2 serial
 * number, C3 check card mode, C4 "send the currency characters", C5 KSN, C6 PIN entry source, C7
 * text to show, C8 clear the display, C9 PIN digits entered, CA batch data, CB reversal data, CD
 * transaction result, CE PIN block, CF phone number, D0 ATR, D1 response APDU, D2 encrypted data.
 * The first data byte of most commands is the host's prefix byte, which the reader skips.
 */
public final class ReaderResponder implements Responder {

	public String firmwareVersion = "0338";
	public String serialNumber = "";
	/**
	 * This KSN is sent unchanged with every encrypted or PIN answer; under DUKPT, the scheme a KSN
	 * belongs to, a reader advances its counter with each encryption.
	 */
	public String ksn = "FFFF9876543210E00001";
	/**
	 * The card's TLV (5A masked PAN, 5F20, 5F24, ...), null while no card is there; the result a
	 * card check reports for it (CheckCardResult position, 01 ICC) and the ATR it answers with.
	 */
	public String card;
	public int cardResult = 1;
	public String atr = "3B6800000073C84013009000";
	/**
	 * Command APDU to response APDU; any other APDU is answered 6D00.
	 */
	public final Map<String, String> apdus = new LinkedHashMap<String, String>();
	/**
	 * A reversal the reader holds from an interrupted transaction, reported once after the next
	 * card check result.
	 */
	public String storedReversal;
	public boolean takesCurrencyCharacters;
	public boolean confirmsAmount = true;
	/**
	 * The amount keyed in on the reader (twelve digits) once the host enables amount input.
	 */
	public String keyedAmount;
	/**
	 * The application labels of the card; more than one makes the reader ask which one.
	 */
	public final List<String> applications = new ArrayList<String>();
	/**
	 * The cardholder ID (TLV) the reader asks the host to verify, null when it does not ask.
	 */
	public String idToVerify;
	public String pin;
	public String phoneNumber;
	/**
	 * Terminal settings, tag to value (hex); only these tags can be read and written.
	 */
	public final Map<String, String> settings = new LinkedHashMap<String, String>();
	/**
	 * CAPKs, each {location, rid, index, exponent, size, modulus, checksum} (hex).
	 */
	public final List<String[]> capks = new ArrayList<String[]>();
	/**
	 * EMV reports, application index (hex) to the report's TLV (its 50 is the label).
	 */
	public final Map<String, String> reports = new LinkedHashMap<String, String>();
	/**
	 * 3DES key (16 bytes, hex) the reader encrypts data under; the session key it hands out.
	 */
	public String dataKey;
	public String sessionKey = "0123456789ABCDEFFEDCBA9876543210";
	/**
	 * Every command is answered "busy" (F7) while set; this command is left unanswered.
	 */
	public boolean busy;
	public int leavesUnanswered = -1;
	/**
	 * The commands heard, "command:data" in hex.
	 */
	public final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	private Link link;
	private int checking;
	private boolean pinWaiting;
	private String pan = "";
	private boolean phoneWaiting;
	private boolean powered;
	private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
	// the EMV transaction: its next step (-1: none running), the amount, the online result
	private int step = -1;
	private String amount = "";
	private String online;

	@Override
	public synchronized void onCommand(int command, int status, byte[] data, Link link) {
		this.link = link;
		String body = hex(data);
		this.heard.add(String.format("%02X:", command) + body);
		String args = body.length() > 2 ? body.substring(2) : "";
		if (this.busy || command == this.leavesUnanswered) {
			if (this.busy) {
				link.sendStatus(command, 0xF7);
			} else {
				link.hold();
			}
			return;
		}
		if (this.step >= 0 && command != 0x86 && emv(command, body)) {
			return;
		}
		switch (command) {
			case 0x08:
				link.send(0x08, 0, bytes(tlv("C1", this.firmwareVersion) + tlv("C2", this.serialNumber)));
				break;
			case 0x7A:
			case 0xFA:
				this.checking = command;
				link.sendStatus(command, 0);
				int mode = command == 0xFA || args.equals("01") ? 0 : args.equals("02") ? 1 : 3;
				link.send(command, 0, bytes(tlv("C3", String.format("%02X", mode))));
				presentCard();
				break;
			case 0x7E:
				this.checking = 0;
				break;
			case 0x7C:
				link.sendStatus(0x7C, 0);
				link.send(0x04, 0, bytes(tlv("C4", this.takesCurrencyCharacters ? "01" : "00")));
				break;
			case 0x04:
				if (!body.equals("F4")) {
					link.send(0x04, 0, bytes(result(this.confirmsAmount ? 0 : 1)));
				}
				break;
			case 0x5C:
				link.sendStatus(0x5C, 0);
				if (args.startsWith("00") && this.keyedAmount != null) {
					link.send(0x5C, 0, bytes(tlv("9F02", this.keyedAmount) + tlv("9F03", "000000000000") + tlv("5F2A", args.substring(2, 6))));
				}
				break;
			case 0x86:
				this.amount = value(parse(body.length() > 4 ? body.substring(4) : ""), "9F02");
				link.send(0x86, 0, bytes(result(this.card == null ? 1 : 0) + tlv("C5", this.ksn)));
				if (this.card != null) {
					this.step = this.amount.isEmpty() ? 0 : 1;
					next();
				}
				break;
			case 0x70:
				this.pan = value(parse(args), "DF03");
				this.pinWaiting = true;
				link.sendStatus(0x70, 0);
				link.send(0x0A, 0, bytes(tlv("C6", "00")));
				if (this.pin != null) {
					link.send(0x0A, 0, bytes(tlv("C9", String.format("%02X", this.pin.length()))));
					pinResult(0);
				}
				break;
			case 0x0A:
				link.sendStatus(0x0A, 0);
				if (this.pinWaiting) {
					pinResult(body.equals("FF") ? 1 : 2);
				}
				break;
			case 0x72:
				link.sendStatus(0x72, 0);
				this.phoneWaiting = this.phoneNumber == null;
				if (this.phoneNumber != null) {
					link.send(0x72, 0, bytes(result(0) + tlv("CF", hex(this.phoneNumber.getBytes(StandardCharsets.US_ASCII)))));
				}
				break;
			case 0x74:
				link.sendStatus(0x74, 0);
				if (this.phoneWaiting) {
					this.phoneWaiting = false;
					link.send(0x72, 0, bytes(result(2)));
				}
				break;
			case 0x46:
				List<String[]> setting = parse(args);
				boolean known = !setting.isEmpty() && this.settings.containsKey(setting.get(0)[0]);
				if (known) {
					this.settings.put(setting.get(0)[0], setting.get(0)[1]);
				}
				link.send(0x46, 0, bytes(result(known ? 0 : 1)));
				break;
			case 0x48:
				String read = this.settings.get(args);
				link.send(0x48, 0, bytes(read == null ? result(1) : result(0) + tlv(args, read)));
				break;
			case 0x6E:
				StringBuilder list = new StringBuilder();
				for (String[] capk : this.capks) {
					list.append(tlv("DF824A", capk[0])).append(tlv("DF824B", capk[1])).append(tlv("9F22", capk[2]));
				}
				link.send(0x6E, 0, bytes(list.toString()));
				break;
			case 0x64:
				String[] found = capk(value(parse(args), "DF824A"), null, null);
				link.send(0x64, 0, bytes(found == null ? "" : capkTlv(found)));
				break;
			case 0x66:
				List<String[]> key = parse(args);
				String[] located = capk(null, value(key, "DF824B"), value(key, "9F22"));
				link.send(0x66, 0, bytes(located == null ? "" : tlv("DF824A", located[0])));
				break;
			case 0x68:
				if (block(data)) {
					List<String[]> fields = parse(hex(this.blocks.toByteArray()));
					String[] update = { value(fields, "DF824A"), value(fields, "DF824B"), value(fields, "9F22"), value(fields, "DF824D"),
							value(fields, "DF8250"), value(fields, "DF824E"), value(fields, "DF824F") };
					String[] old = capk(update[0], null, null);
					if (old != null) {
						this.capks.remove(old);
					}
					this.capks.add(update);
					link.send(0x68, 0, bytes(result(0)));
				}
				break;
			case 0x6A:
				StringBuilder reportList = new StringBuilder();
				for (Map.Entry<String, String> report : this.reports.entrySet()) {
					reportList.append(tlv("DF24", report.getKey())).append(tlv("50", value(parse(report.getValue()), "50")));
				}
				link.send(0x6A, 0, bytes(reportList.toString()));
				break;
			case 0x6C:
				String report = this.reports.get(value(parse(args), "DF24"));
				link.send(0x6C, 0, bytes(report == null ? "" : report));
				break;
			case 0x2C:
				link.send(0x2C, 0, bytes(this.card == null ? result(1) : result(0) + this.card));
				break;
			case 0x42:
				if (!block(data)) {
					link.send(0x42, 0, new byte[0]);
				} else if (this.dataKey == null) {
					link.send(0x42, 0, bytes(result(1)));
				} else {
					byte[] encrypted = encrypt(this.dataKey, this.blocks.toByteArray());
					link.send(0x42, 0, bytes(result(0) + tlv("D2", hex(encrypted)) + tlv("C5", this.ksn)));
				}
				break;
			case 0x50:
				link.send(0x50, 0, bytes(this.sessionKey));
				break;
			case 0x90:
			case 0xA2:
				link.send(command, 0, bytes(result(0)));
				break;
			case 0x26:
				this.powered = this.card != null;
				link.send(0x26, 0, bytes(this.powered ? result(0) + tlv("C5", this.ksn) + tlv("D0", this.atr) : result(1)));
				break;
			case 0x28:
				this.powered = false;
				link.send(0x28, 0, bytes(result(0)));
				break;
			case 0x78:
				String response = this.apdus.containsKey(body.substring(4)) ? this.apdus.get(body.substring(4)) : "6D00";
				link.send(0x78, 0, bytes(this.powered ? result(0) + tlv("D1", response) : result(1)));
				break;
			default:
				link.sendStatus(command, 0xF1);
		}
	}

	/**
	 * Presents the card (card, cardResult) to a card check under way, which reports it; a reversal
	 * held follows once.
	 */
	public synchronized void presentCard() {
		if (this.checking == 0 || this.card == null) {
			return;
		}
		this.link.send(this.checking, 0, bytes(result(this.cardResult) + this.card));
		this.checking = 0;
		if (this.storedReversal != null) {
			this.link.send(0x86, 0, bytes(tlv("CB", this.storedReversal)));
			this.storedReversal = null;
		}
	}

	/**
	 * The host's answer to the EMV request of the current step; false when the command is not one.
	 */
	private boolean emv(int command, String body) {
		int[] answers = { 0x04, 0x06, 0x80, 0x44, 0x0C, 0x12, 0x24 };
		if (command != answers[this.step]) {
			return false;
		}
		this.link.sendStatus(command, 0);
		boolean yes = body.startsWith("00");
		if (command == 0x04 && !body.equals("F4")) {
			this.amount = body.substring(0, 12);
		} else if (command == 0x24 && yes) {
			finish(0);
			return true;
		} else if (command == 0x04 || command == 0x06 && body.equals("00") || command == 0x24) {
			finish(3);
			return true;
		} else if (command == 0x44 && !yes || command == 0x0C && !yes) {
			finish(2);
			return true;
		} else if (command == 0x12) {
			this.online = value(parse(body), "8A");
			if (!this.online.equals("3030")) {
				finish(this.online.isEmpty() ? 1 : 2);
				return true;
			}
		}
		this.step++;
		next();
		return true;
	}

	/**
	 * Sends the request of the current step, skipping the steps this transaction has no need of.
	 */
	private void next() {
		if (this.step == 1 && this.applications.size() < 2) {
			this.step = 2;
		}
		if (this.step == 3 && this.idToVerify == null) {
			this.step = 4;
		}
		switch (this.step) {
			case 0:
				this.link.send(0x04, 0, new byte[0]);
				break;
			case 1:
				StringBuilder labels = new StringBuilder();
				for (String label : this.applications) {
					labels.append(tlv("50", hex(label.getBytes(StandardCharsets.US_ASCII))));
				}
				this.link.send(0x06, 0, bytes(labels.toString()));
				break;
			case 2:
				this.link.send(0x80, 0, new byte[0]);
				break;
			case 3:
				this.link.send(0x44, 0, bytes(this.idToVerify));
				break;
			case 4:
				this.link.send(0x0C, 0, new byte[0]);
				break;
			case 5:
				this.link.send(0x86, 0, bytes(tlv("C7", "14")));
				this.link.send(0x12, 0, bytes(this.card + tlv("9F02", this.amount)));
				break;
			default:
				this.link.send(0x24, 0, new byte[0]);
		}
	}

	/**
	 * Ends the EMV transaction with a TransactionResult position: what to show, the batch data when
	 * the host answered online, a reversal when it approved a transaction that did not go through.
	 */
	private void finish(int result) {
		this.link.send(0x86, 0, bytes(tlv("C7", result == 0 ? "01" : result == 2 ? "05" : "11")));
		this.link.send(0x86, 0, bytes(tlv("C8", "")));
		String data = this.card + tlv("9F02", this.amount) + (this.online == null ? "" : tlv("8A", this.online));
		if (this.online != null && !this.online.isEmpty()) {
			this.link.send(0x86, 0, bytes(tlv("CA", data)));
		}
		if ("3030".equals(this.online) && result != 0) {
			this.link.send(0x86, 0, bytes(tlv("CB", data)));
		}
		this.link.send(0x86, 0, bytes(tlv("CD", String.format("%02X", result)) + data));
		this.step = -1;
		this.online = null;
	}

	/**
	 * The PIN entry's end with a PinEntryResult position; an entered PIN comes as an ISO 9564
	 * format 0 block of the PIN and the PAN the host sent (not encrypted by this stand-in).
	 */
	private void pinResult(int result) {
		this.pinWaiting = false;
		String fields = result(result);
		if (result == 0) {
			fields += tlv("CE", pinBlock(this.pin, this.pan)) + tlv("C5", this.ksn);
		}
		this.link.send(0x70, 0, bytes(fields));
	}

	/**
	 * The ISO 9564 format 0 PIN block (hex) of the PIN and the PAN (hex digits, its F padding
	 * left out).
	 */
	static String pinBlock(String pin, String pan) {
		String digits = "000000000000" + (pan.isEmpty() ? "0" : pan.replace("F", ""));
		byte[] block = bytes((String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] panBlock = bytes("0000" + digits.substring(digits.length() - 13, digits.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		return hex(block);
	}

	/**
	 * Adds one block of a block transfer (prefix, count, index from 1, data); true for the last.
	 */
	private boolean block(byte[] data) {
		if (data[2] == 1) {
			this.blocks.reset();
		}
		this.blocks.write(data, 3, data.length - 3);
		return data[2] == data[1];
	}

	private String[] capk(String location, String rid, String index) {
		for (String[] capk : this.capks) {
			if (capk[0].equalsIgnoreCase(location) || capk[1].equalsIgnoreCase(rid) && capk[2].equalsIgnoreCase(index)) {
				return capk;
			}
		}
		return null;
	}

	static final String[] CAPK_TAGS = { "DF824A", "DF824B", "9F22", "DF824D", "DF8250", "DF824E", "DF824F" };

	/**
	 * The fields a CAPK has, in CAPK_TAGS.
	 */
	static String capkTlv(String[] capk) {
		StringBuilder tlv = new StringBuilder();
		for (int i = 0; i < capk.length; i++) {
			tlv.append(tlv(CAPK_TAGS[i], capk[i]));
		}
		return tlv.toString();
	}

	private static byte[] encrypt(String key, byte[] data) {
		try {
			String k = key.length() == 32 ? key + key.substring(0, 16) : key;
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(k), "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String result(int result) {
		return tlv("C0", String.format("%02X", result));
	}

	static String tlv(String tag, String value) {
		int length = value.length() / 2;
		String ber = length < 128 ? String.format("%02X", length) : length < 256 ? String.format("81%02X", length) : String.format("82%04X", length);
		return tag + ber + value;
	}

	/**
	 * The elements of a TLV string, {tag, value}, in order.
	 */
	static List<String[]> parse(String tlv) {
		List<String[]> elements = new ArrayList<String[]>();
		int i = 0;
		while (i + 4 <= tlv.length()) {
			int tagEnd = i + 2;
			if ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
				while ((Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
					tagEnd += 2;
				}
				tagEnd += 2;
			}
			int length = Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16);
			int valueStart = tagEnd + 2;
			if (length > 0x80) {
				valueStart += (length - 0x80) * 2;
				length = Integer.parseInt(tlv.substring(tagEnd + 2, valueStart), 16);
			}
			elements.add(new String[] { tlv.substring(i, tagEnd), tlv.substring(valueStart, valueStart + length * 2) });
			i = valueStart + length * 2;
		}
		return elements;
	}

	static String value(List<String[]> elements, String tag) {
		for (String[] element : elements) {
			if (element[0].equalsIgnoreCase(tag)) {
				return element[1];
			}
		}
		return "";
	}

	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b & 255));
		}
		return hex.toString();
	}

	static byte[] bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
