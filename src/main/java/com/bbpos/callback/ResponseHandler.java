package com.bbpos.callback;

import com.bbpos.wisepad.HexUtil;
import com.bbpos.wisepad.TlvParser;

import java.util.Hashtable;

/**
 * Decodes the reader's data frames into the driver's on* calls. It remembers the command of the
 * last frame handled, which dispatchCommand compares to decide when a command is finished.
 *
 * The frames are those of WisePadController's audio link, laid out as its CommandQueue says: a
 * frame carries the command it answers, its data is TLV with the reader's own fields under C0 to
 * DE. Per command:
 * - 0x50, the setting reply: the reader's setting bytes (not TLV), its three-byte firmware
 *   version first (StartEmvTransactionTask compares it); they become the driver's initData.
 * - 0x08, device info: C1 firmware version and C2 serial number, handed on as firmwareVersion and
 *   serialNumber.
 * - 0x66, CAPK location: DF824A the location, empty when the reader has no such key.
 * - 0x76, APDU: D1 the response APDU, to onApduResponse while a batch (startBatchApdu) has entries
 *   left, else to onApduResponseLegacy (one APDU, or the extra tags after a batch).
 * - 0x42: each acknowledged encrypt-data block is followed, 100 ms later, by the next one.
 */
final class ResponseHandler {
	/**
	 * The driver the decoded replies go to.
	 */
	final EmvSwipeDriver driver;
	/**
	 * -1 stands for no command handled since the last reset.
	 */
	private int lastCommand = -1;

	ResponseHandler(EmvSwipeDriver driver) {
		this.driver = driver;
	}

	synchronized int getLastCommand() {
		return lastCommand;
	}

	/**
	 * Forgets the last command, before a new command is sent.
	 */
	synchronized void reset() {
		lastCommand = -1;
	}

	void handle(CommandFrame frame) {
		synchronized (this) {
			// The command is recorded before dispatch, so getLastCommand already reports it while
			// the handling below runs, even if that handling throws.
			lastCommand = frame.getCommand();
		}
		// Commands other than those below only update lastCommand.
		if (frame.getCommand() == 0x50) {
			driver.setInitData(frame.getData());
		} else if (frame.getCommand() == 0x42) {
			// The delay runs on a new thread, so this handler returns at once instead of blocking
			// for 100 ms.
			new Thread(new DelayedCallbackTask(this)).start();
		} else if (frame.getCommand() == 0x08) {
			Hashtable<String, String> info = new Hashtable<String, String>();
			info.put("firmwareVersion", value(frame, "C1"));
			info.put("serialNumber", value(frame, "C2"));
			driver.onReturnDeviceInfo(info);
		} else if (frame.getCommand() == 0x66) {
			driver.onReturnCapkLocation(value(frame, "DF824A"));
		} else if (frame.getCommand() == 0x76 && EmvSwipeDriver.keyValues != null && EmvSwipeDriver.keyIndex < EmvSwipeDriver.keyValues.length) {
			driver.onApduResponse(value(frame, "D1"));
		} else if (frame.getCommand() == 0x76) {
			driver.onApduResponseLegacy(value(frame, "D1"));
		}
	}

	/**
	 * The value of a tag of the frame's TLV, empty when the tag is not there.
	 */
	private static String value(CommandFrame frame, String tag) {
		// The frame data is turned to hex and parsed again for each tag, so a 0x08 reply is parsed
		// twice.
		return TlvParser.value(TlvParser.parse(HexUtil.toHexString(frame.getData())), tag);
	}
}
