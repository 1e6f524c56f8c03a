package com.bbpos.device;

import com.bbpos.wisepad.HexUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Runnable that sends a CAPK to be stored (updateCAPK), each field in its tag as WisePadController
 * sends it: DF824A location, DF824B RID, 9F22 index, DF824D exponent, DF8250 size, DF824E
 * modulus, DF824F checksum. As on the other paths of updateCAPK, every field must be non-empty hex
 * and the checksum the SHA-1 of RID, index, modulus and exponent, else INPUT_INVALID.
 */
final class UpdateCapkCommand extends DataCommand {

	private final DeviceEvent capk;

	UpdateCapkCommand(DeviceEvent capk) {
		super(CommandCode.UPDATE_CAPK);
		this.capk = capk;
	}

	final String data() {
		if (capk == null) {
			throw new IllegalArgumentException("Invalid input. CAPK format error");
		}
		// tags and fields are parallel arrays: entry i of one pairs with entry i of the other.
		String[] tags = { "DF824A", "DF824B", "9F22", "DF824D", "DF8250", "DF824E", "DF824F" };
		String[] fields = { capk.location, capk.rid, capk.index, capk.exponent, capk.size, capk.modulus, capk.checksum };
		String tlv = "";
		for (int i = 0; i < fields.length; i++) {
			// The first bad field throws before any later field is checked.
			if (!HexUtil.isNotEmpty(fields[i]) || !HexUtil.isValidHex(fields[i])) {
				throw new IllegalArgumentException("Invalid input. CAPK format error");
			}
			tlv += HexUtil.buildTlv(fields[i], tags[i]);
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// Hash order is RID, index, modulus, exponent, which differs from the TLV order above.
			String[] hashed = { capk.rid, capk.index, capk.modulus, capk.exponent };
			for (int i = 0; i < hashed.length; i++) {
				// Odd-length hex gets a leading 0 so hexToBytes sees whole bytes, e.g. "3" hashes
				// as 03.
				digest.update(HexUtil.hexToBytes(hashed[i].length() % 2 != 0 ? "0" + hashed[i] : hashed[i]));
			}
			// Case is ignored, so the checksum may be given in upper or lower case hex.
			if (!HexUtil.toHexString(digest.digest()).equalsIgnoreCase(capk.checksum)) {
				throw new IllegalArgumentException("Invalid input. CAPK checksum error");
			}
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 is a required algorithm on Java platforms, so this is not expected to occur.
			throw new IllegalStateException(e);
		}
		return tlv;
	}
}
