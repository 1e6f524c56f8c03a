package com.bbpos.wisepad;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * BER-TLV parsing and length encoding, shared by com.bbpos.wisepad, com.bbpos.device and
 * com.bbpos.callback. An instance is one record of a Bluetooth LE advertisement.
 */
public final class TlvParser {

	/**
	 * Advertisement record: its length byte (type and data), its type and its data.
	 */
	public int length;
	public byte type;
	public byte[] data;

	private TlvParser(int length, byte type, byte[] data) {
		this.length = length;
		this.type = type;
		this.data = data;
	}

	/**
	 * The top-level tags of a hex TLV string, tag (upper case) to value (hex). A later repeat of a
	 * tag replaces the earlier one; a truncated last element is dropped.
	 */
	public static Hashtable<String, String> parse(String tlv) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		List<NamedDeviceInfo> elements = parseList(tlv);
		for (int i = 0; i < elements.size(); i++) {
			table.put(elements.get(i).name, elements.get(i).alias);
		}
		return table;
	}

	/**
	 * The value of a tag of parse's table, empty when the tag is not there.
	 */
	public static String value(Hashtable<String, String> tags, String tag) {
		// An empty value and a missing tag both give an empty string.
		return tags.containsKey(tag) ? tags.get(tag) : "";
	}

	/**
	 * The top-level elements of a hex TLV string in order: name is the tag (upper case), address
	 * the length field as it stands, alias the value.
	 */
	public static List<NamedDeviceInfo> parseList(String tlv) {
		List<NamedDeviceInfo> elements = new ArrayList<NamedDeviceInfo>();
		// A null string gives no elements.
		String text = tlv == null ? "" : tlv;
		int index = 0;
		// An element needs at least a one-byte tag and a one-byte length, which is four hex
		// digits.
		while (index + 4 <= text.length()) {
			int tagEnd = index + 2;
			// Low five bits set means more tag bytes follow, as in 9F02 or DF824A. Text that is
			// not hex throws NumberFormatException.
			if ((Integer.parseInt(text.substring(index, index + 2), 16) & 0x1F) == 0x1F) {
				while (tagEnd + 2 <= text.length() && (Integer.parseInt(text.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
					tagEnd += 2;
				}
				tagEnd += 2;
			}
			// No room for the length byte ends parsing, and earlier elements are kept.
			if (tagEnd + 2 > text.length()) {
				break;
			}
			int lengthEnd = tagEnd + 2;
			int length = Integer.parseInt(text.substring(tagEnd, lengthEnd), 16);
			// Long form: 81 1C means 28 value bytes, and 82 01 2C means 300.
			if ((length & 0x80) != 0) {
				int count = length & 0x7F;
				if (lengthEnd + count * 2 > text.length()) {
					break;
				}
				// 80 has a count of 0 and gives a zero length.
				length = count == 0 ? 0 : Integer.parseInt(text.substring(lengthEnd, lengthEnd + count * 2), 16);
				lengthEnd += count * 2;
			}
			// Lengths count bytes, so the value spans twice as many hex digits.
			int valueEnd = lengthEnd + length * 2;
			if (valueEnd > text.length()) {
				break;
			}
			NamedDeviceInfo element = new NamedDeviceInfo();
			element.name = text.substring(index, tagEnd).toUpperCase();
			// The length field is kept raw, for example 81C8 for 200 bytes.
			element.address = text.substring(tagEnd, lengthEnd);
			element.alias = text.substring(lengthEnd, valueEnd);
			elements.add(element);
			index = valueEnd;
		}
		return elements;
	}

	/**
	 * The records of a Bluetooth LE advertisement: each is a length byte, a type byte and
	 * length - 1 data bytes; a zero length ends the list.
	 */
	static List<TlvParser> parse(byte[] record) {
		List<TlvParser> records = new ArrayList<TlvParser>();
		if (record == null) {
			return records;
		}
		int index = 0;
		while (index < record.length) {
			int length = record[index] & 255;
			// A record spans index to index + length, so that position must lie inside the array.
			if (length == 0 || index + length >= record.length) {
				break;
			}
			// A length of 1 gives a record with a type and no data.
			byte[] data = new byte[length - 1];
			System.arraycopy(record, index + 2, data, 0, data.length);
			records.add(new TlvParser(length, record[index + 1], data));
			// The +1 skips the length byte, so the record 02 01 06 takes three bytes.
			index += length + 1;
		}
		return records;
	}

	/**
	 * A BER length in hex: up to 127 one byte, then 81 and one byte, then 82 and two bytes.
	 */
	public static String encodeLength(int length) {
		// For example, 100 gives 64, 200 gives 81C8 and 300 gives 82012C.
		if (length < 128) {
			return String.format("%02X", length);
		}
		if (length < 256) {
			return "81" + String.format("%02X", length);
		}
		return "82" + String.format("%04X", length);
	}
}
