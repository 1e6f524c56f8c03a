package com.bbpos.wisepad;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Queues the long frames the reader sends and hands them, in order and on a thread of their own,
 * to the reply handling, which turns them into the controller's callbacks. It remembers the
 * command of the last frame queued: WisePadController.queueCommand compares it to tell a
 * continuing reply from a new one. reset() drops what is still queued before a new command.
 *
 * A frame's command is the command it answers or, for a request of the reader, the command that
 * answers it; its data is TLV. The reader's own fields have one-byte tags C0 to DE (C0 is the
 * result: 00 success, 01 failure, or the position of the constant in the controller's enum), EMV
 * data keeps its EMV tags. A table handed to the listener is that TLV, tag to hex value, with the
 * reader's fields under their name in NAMES and the others left out.
 */
final class CommandQueue implements Runnable {

	/**
	 * The head of the cipher name DesCryptoUtil puts together. The name is kept hidden in pieces,
	 * and the tree does not hold this piece's bytes: it is left blank, so DesCryptoUtil finds no
	 * cipher until the piece is given.
	 */
	protected static final byte[] algorithmBytes = new byte[7];

	/**
	 * The reader's fields that go into the listener's tables, tag and name.
	 */
	private static final String[][] NAMES = { { "C1", "firmwareVersion" }, { "C2", "serialNumber" },
			{ "C5", "ksn" }, { "CE", "epb" }, { "D2", "encData" } };

	/**
	 * The controller the replies go to.
	 */
	final WisePadController controller;
	/**
	 * Guarded by this, like currentCommand and draining.
	 */
	private final LinkedList<CommandPacket> queue = new LinkedList<CommandPacket>();
	private int currentCommand = -1;
	/**
	 * True while a drain thread runs. enqueue starts a thread only when it is false, so one thread
	 * drains at a time and frames keep their order.
	 */
	private boolean draining = false;

	CommandQueue(WisePadController controller) {
		this.controller = controller;
	}

	/**
	 * The command of the last frame queued, -1 after a reset.
	 */
	synchronized int getCurrentCommand() {
		return this.currentCommand;
	}

	synchronized void reset() {
		this.queue.clear();
		this.currentCommand = -1;
	}

	void enqueue(CommandPacket packet) {
		synchronized (this) {
			// Updated when a frame is queued, not when it is handled.
			this.currentCommand = packet.getCommand();
			this.queue.add(packet);
			if (this.draining) {
				return;
			}
			this.draining = true;
		}
		new Thread(this).start();
	}

	/**
	 * Handles the queued frames until none is left.
	 */
	public void run() {
		while (true) {
			CommandPacket packet;
			synchronized (this) {
				packet = this.queue.poll();
				if (packet == null) {
					// Cleared under the same lock as the poll, so a frame queued after the last
					// poll starts a new thread.
					this.draining = false;
					return;
				}
			}
			// Handled outside the lock, so callbacks never hold up enqueue.
			handle(packet);
		}
	}

	/**
	 * One frame to its callback; the layouts are in the class comment and, per command, below.
	 */
	private void handle(CommandPacket packet) {
		String data = HexUtil.toHexString(packet.getData());
		Logger.debug("[CommandQueue] [handle] command : " + packet.getCommand() + ", status : " + packet.getStatus() + ", data : " + data);
		Hashtable<String, String> tags = TlvParser.parse(data);
		// Without C0, result is 0, which is success or the enum's first constant.
		int result = number(tags, "C0");
		// Masked because the byte is signed: (byte) 0xFA is -6 and would match no case label.
		switch (packet.getCommand() & 255) {
			case 0x08:
				// device info: C1 firmware version (two bytes, kept for the "0321"/"0338" checks), C2 serial
				if (tags.containsKey("C1")) {
					WisePadController.pendingData = HexUtil.hexToBytes(tags.get("C1"));
				}
				controller.onReturnDeviceInfo(table(data));
				break;
			case 0x7A:
			case 0xFA:
				// check card (0xFA: startSwipe): C3 the mode the reader waits in, then C0 the result with the card's TLV
				if (tags.containsKey("C0")) {
					// The result must index a constant of the enum, or values() throws.
					controller.onReturnCheckCardResult(WisePadController.CheckCardResult.values()[result], table(data));
				} else {
					controller.onWaitingForCard(WisePadController.CheckCardMode.values()[number(tags, "C3")]);
				}
				break;
			case 0x04:
				// the amount request (C4 01: send the currency characters too), or C0 the amount confirmed
				if (tags.containsKey("C0")) {
					controller.onReturnAmountConfirmResult(result == 0);
				} else {
					// Kept in a static, so it persists after this reply is handled.
					WisePadController.currencyTableEnabled = number(tags, "C4") == 1;
					controller.onRequestSetAmount();
				}
				break;
			case 0x5C:
				// the amount keyed in on the reader: 9F02, 9F03, 5F2A
				controller.onReturnAmount(table(data));
				break;
			case 0x86:
				// the EMV transaction: its start (C0, C5 KSN), what to show, its data and its result
				if (tags.containsKey("C7")) {
					controller.onRequestDisplayText(WisePadController.DisplayText.values()[number(tags, "C7")]);
				} else if (tags.containsKey("C8")) {
					controller.onRequestClearDisplay();
				} else if (tags.containsKey("CA")) {
					controller.onReturnBatchData(tags.get("CA"));
				} else if (tags.containsKey("CB")) {
					controller.onReturnReversalData(tags.get("CB"));
				} else if (tags.containsKey("CC")) {
					controller.onRequestAdviceProcess(tags.get("CC"));
				} else if (tags.containsKey("CD")) {
					controller.onReturnTransactionResult(WisePadController.TransactionResult.values()[number(tags, "CD")], table(data));
				} else {
					controller.onReturnStartEmvResult(WisePadController.StartEmvResult.values()[result], TlvParser.value(tags, "C5"));
				}
				break;
			case 0x06:
				// the applications to choose from, each a 50 (label)
				ArrayList<String> labels = new ArrayList<String>();
				List<NamedDeviceInfo> elements = TlvParser.parseList(data);
				for (int i = 0; i < elements.size(); i++) {
					// Elements with other tags are skipped.
					if (elements.get(i).name.equals("50")) {
						labels.add(text(elements.get(i).alias));
					}
				}
				controller.onRequestSelectApplication(labels);
				break;
			case 0x80:
				controller.onRequestTerminalTime();
				break;
			case 0x0C:
				controller.onRequestCheckServerConnectivity();
				break;
			case 0x12:
				controller.onRequestOnlineProcess(data);
				break;
			case 0x1C:
				controller.onRequestReferProcess(TlvParser.value(tags, "5A"));
				break;
			case 0x24:
				controller.onRequestFinalConfirm();
				break;
			case 0x44:
				controller.onRequestVerifyID(data);
				break;
			case 0x0A:
				// the PIN prompt (C6 where the PIN is entered), or C9 the digits entered so far
				if (tags.containsKey("C9")) {
					controller.onRequestDisplayAsterisk(number(tags, "C9"));
				} else {
					controller.onRequestPinEntry(WisePadController.PinEntrySource.values()[number(tags, "C6")]);
				}
				break;
			case 0x70:
				controller.onReturnPinEntryResult(WisePadController.PinEntryResult.values()[result], table(data));
				break;
			case 0x72:
				controller.onReturnPhoneNumber(WisePadController.PhoneEntryResult.values()[result], text(TlvParser.value(tags, "CF")));
				break;
			case 0x46:
				controller.onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus.values()[result]);
				break;
			case 0x48:
				// C0, then the setting read as its own TLV
				String setting = "";
				List<NamedDeviceInfo> read = TlvParser.parseList(data);
				// Stops at the first element that is not C0.
				for (int i = 0; i < read.size() && setting.length() == 0; i++) {
					if (!read.get(i).name.equals("C0")) {
						setting = read.get(i).alias;
					}
				}
				controller.onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus.values()[result], setting);
				break;
			case 0x6E:
				controller.onReturnCAPKList(TlvUtil.capks(data));
				break;
			case 0x64:
				List<CAPK> detail = TlvUtil.capks(data);
				controller.onReturnCAPKDetail(detail.isEmpty() ? null : detail.get(0));
				break;
			case 0x66:
				controller.onReturnCAPKLocation(TlvParser.value(tags, "DF824A"));
				break;
			case 0x68:
				// the answer to the last block of a CAPK update; the others are answered by status frames
				controller.onReturnUpdateCAPKResult(result == 0);
				break;
			case 0x6A:
				// the reports: each a DF24 (application index) and a 50 (label)
				Hashtable<String, String> reports = new Hashtable<String, String>();
				String index = "";
				List<NamedDeviceInfo> entries = TlvParser.parseList(data);
				for (int i = 0; i < entries.size(); i++) {
					if (entries.get(i).name.equals("DF24")) {
						index = entries.get(i).alias;
					} else if (entries.get(i).name.equals("50")) {
						// Each 50 goes under the last DF24 before it, or under "" when none came
						// yet. A repeated index keeps the later label.
						reports.put(index, text(entries.get(i).alias));
					}
				}
				controller.onReturnEmvReportList(reports);
				break;
			case 0x6C:
				controller.onReturnEmvReport(data);
				break;
			case 0x2C:
				// C0 and the card's TLV (5A the masked PAN), which is handed on without C0
				controller.onReturnEmvCardDataResult(result == 0, data.replaceFirst("^C001[0-9A-F]{2}", ""));
				break;
			case 0x42:
				// a block taken asks for the next one; the last one is answered with C0, D2 and C5
				if (data.length() == 0) {
					controller.sendNextDataBlock();
				} else {
					controller.onReturnEncryptDataResult(result == 0, table(data));
				}
				break;
			case 0x50:
				// Only a status 0 frame that carries data sets the session.
				if (packet.getStatus() == 0 && data.length() > 0) {
					controller.setSessionString(data);
					controller.onSessionInitialized();
				}
				break;
			case 0x90:
			case 0xA2:
				// the session key injected (requestPending), or else the answer to a raw command (0x90)
				if (!WisePadController.requestPending) {
					WisePadController.mainHandler.post(data.length() > 0 ? new OtaMessageReporter(this, data) : new OtaNoDataReporter(this));
					break;
				}
				// Cleared here, so the next 0x90 or 0xA2 frame takes the path above.
				WisePadController.requestPending = false;
				controller.onReturnInjectSessionKeyResult(result == 0, table(data));
				break;
			case 0x26:
				// C0, C5 KSN, D0 ATR
				controller.onReturnPowerOnIccResult(result == 0, TlvParser.value(tags, "C5"), TlvParser.value(tags, "D0"), TlvParser.value(tags, "D0").length() / 2);
				break;
			case 0x28:
				controller.onReturnPowerOffIccResult(result == 0);
				break;
			case 0x78:
				// C0 and D1 the response APDU; busy is set for the APDU sent with PKCS#7 padding
				if (WisePadController.busy) {
					controller.onReturnApduResultWithPkcs7Padding(result == 0, TlvParser.value(tags, "D1"));
				} else {
					controller.onReturnApduResult(result == 0, TlvParser.value(tags, "D1"), TlvParser.value(tags, "D1").length() / 2);
				}
				break;
			default:
				Logger.debug("[CommandQueue] [handle] no reply expected for command " + packet.getCommand());
		}
	}

	/**
	 * The one-byte value of a field as a number, 0 when the field is missing.
	 */
	private static int number(Hashtable<String, String> tags, String tag) {
		// Read as hex. A missing tag gives 0; a value that is not hex throws
		// NumberFormatException.
		return tags.containsKey(tag) ? Integer.parseInt(tags.get(tag), 16) : 0;
	}

	/**
	 * Hex of text bytes as the text.
	 */
	private static String text(String hex) {
		// ISO-8859-1 maps each byte to exactly one char.
		return new String(HexUtil.hexToBytes(hex), StandardCharsets.ISO_8859_1);
	}

	/**
	 * The table handed to the listener; see the class comment.
	 */
	private static Hashtable<String, String> table(String data) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		List<NamedDeviceInfo> elements = TlvParser.parseList(data);
		for (int i = 0; i < elements.size(); i++) {
			String tag = elements.get(i).name;
			// Two-character tags from C0 up to DE are dropped unless NAMES lists them. DF and
			// longer tags such as 9F02 keep their tag as the key.
			String name = tag.length() == 2 && tag.compareTo("C0") >= 0 && tag.compareTo("DF") < 0 ? null : tag;
			for (int j = 0; j < NAMES.length; j++) {
				if (NAMES[j][0].equals(tag)) {
					name = NAMES[j][1];
				}
			}
			if (name != null) {
				// For a repeated tag, the later value wins.
				table.put(name, elements.get(i).alias);
			}
		}
		return table;
	}
}
