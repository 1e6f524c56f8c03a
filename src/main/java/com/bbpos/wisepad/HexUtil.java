package com.bbpos.wisepad;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hex text and byte conversions, shared by com.bbpos.wisepad, com.bbpos.device and
 * com.bbpos.callback.
 */
public final class HexUtil {

	private HexUtil() {
	}

	/**
	 * "0A1b" gives {0x0A, 0x1B}. A trailing odd digit is ignored.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Upper-case hex, two digits a byte; null gives "".
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			builder.append(byteToHex(bytes[i]));
		}
		return builder.toString();
	}

	public static String byteToHex(byte value) {
		// e.g. -1 gives "FF" and 10 gives "0A".
		return String.format("%02X", value & 255);
	}

	/**
	 * A TLV length as BER hex, e.g. 4 gives "04" and 200 gives "81C8" (TlvParser.encodeLength).
	 */
	public static String intToHex(int value) {
		return TlvParser.encodeLength(value);
	}

	/**
	 * The bytes of the text, each as two hex digits, e.g. "AB" gives "4142".
	 */
	public static String stringToHex(String text) {
		// UTF-8, so a non-ASCII character gives more than one byte, e.g. "é" gives "C3A9".
		return toHexString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean isNotEmpty(String text) {
		return text != null && text.length() > 0;
	}

	/**
	 * True when the text is made of hex digits only.
	 */
	public static boolean isValidHex(String text) {
		// An empty string matches, which is why isValidInput also checks for emptiness.
		return text != null && text.matches("[0-9A-Fa-f]*");
	}

	/**
	 * A table of hex values (CAPK location, rid, index): true when it is null or every value is a
	 * non-empty hex string.
	 */
	public static boolean isValidInput(Hashtable table) {
		if (table == null) {
			return true;
		}
		for (Enumeration values = table.elements(); values.hasMoreElements();) {
			Object value = values.nextElement();
			if (!(value instanceof String) || !isNotEmpty((String) value) || !isValidHex((String) value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tag, BER length and value as hex. A hex string is taken as it is (an odd one gets a leading
	 * zero), a number as the fewest big-endian bytes that hold it, currency characters as their
	 * display bytes. Anything else, a non-hex string or a negative number gives null.
	 */
	public static String buildTlv(Object value, String tag) {
		String hex;
		if (value instanceof String) {
			hex = (String) value;
			if (!isValidHex(hex)) {
				return null;
			}
			if (hex.length() % 2 != 0) {
				hex = "0" + hex;
			}
		} else if (value instanceof Number) {
			// longValue drops any fraction, so 1.9 is encoded as "01".
			long number = ((Number) value).longValue();
			if (number < 0) {
				return null;
			}
			// e.g. 4660 gives "1234", 255 gives "FF" and 0 gives "00".
			hex = Long.toHexString(number).toUpperCase();
			if (hex.length() % 2 != 0) {
				hex = "0" + hex;
			}
		} else if (value instanceof WisePadController.CurrencyCharacter[]) {
			WisePadController.CurrencyCharacter[] characters = (WisePadController.CurrencyCharacter[]) value;
			hex = "";
			for (int i = 0; i < characters.length; i++) {
				// A character without an entry adds nothing, since toHexString turns null into "".
				hex += toHexString((byte[]) CurrencyCharacterMap.characterBytes.get(characters[i]));
			}
		} else {
			return null;
		}
		// The length counts bytes, so half the hex digits: "1234" with tag "9F02" gives
		// "9F02021234".
		return tag + TlvParser.encodeLength(hex.length() / 2) + hex;
	}

	/**
	 * A short status frame as it goes on the link: 0xF1, command, status and the check byte.
	 */
	static byte[] encodeBlock(byte command, byte status) {
		byte[] frame = {(byte) 0xF1, command, status, 0};
		// The check byte covers only the first three bytes, e.g. F1 01 00 gives F0.
		frame[3] = CrcUtil.calculate(new byte[] {frame[0], frame[1], frame[2]});
		return frame;
	}

	/**
	 * The body of a short status frame: command and status.
	 */
	static byte[] decodeBlock(byte command, byte status) {
		return new byte[] {command, status};
	}
}
