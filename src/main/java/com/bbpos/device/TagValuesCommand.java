package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Runnable that sends the caller's table, each tag (hex) with its value (hex or a number), as
 * TLVs in tag order: getEmvLoadLog and getEmvTransactionLog (the tags and values the entries
 * are filtered by) and getEmvCardBalance. A null table sends none; a key that is not a tag or a
 * value buildTlv can't encode is INPUT_INVALID.
 */
final class TagValuesCommand extends DataCommand {

	private final Hashtable params;

	TagValuesCommand(byte code, Hashtable params) {
		super(code);
		this.params = params;
	}

	final String data() {
		if (params == null) {
			return "";
		}
		Object[] tags = params.keySet().toArray();
		// Sorting makes the output independent of Hashtable order. Keys compare as strings, e.g.
		// "5A" before "9F02", and a non-String key throws here.
		Arrays.sort(tags);
		String tlv = "";
		for (int i = 0; i < tags.length; i++) {
			String tag = (String) tags[i];
			String element = HexUtil.buildTlv(params.get(tag), tag);
			// One bad tag or value makes the whole data null, even after earlier tags encoded.
			if (tag.length() == 0 || tag.length() % 2 != 0 || !HexUtil.isValidHex(tag) || element == null) {
				return null;
			}
			tlv += element;
		}
		return tlv;
	}
}
