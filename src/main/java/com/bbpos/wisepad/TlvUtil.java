package com.bbpos.wisepad;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bbpos.device.DeviceEvent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * TLV building and CAPK checks for WisePadController's requests, and the values it hands to the
 * bridge. BBDeviceController's set amount command writes its amounts with toAmountDigits too.
 */
public final class TlvUtil {

	private TlvUtil() {
	}

	/**
	 * Amount (9F02), cashback amount (9F03), currency code (5F2A) and transaction type (9C) as
	 * TLV hex. Amounts are twelve decimal digits with as many fraction digits as the currency's
	 * exponent (2 when the currency is not listed); a missing amount is 0, a missing currency code
	 * or type leaves its TLV out. Returns null when a value does not fit.
	 */
	static String amountToTlv(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType) {
		// Without a code, currency stays null: 5F2A is left out, but exponent 2 still applies.
		String currency = null;
		int exponent = 2;
		if (currencyCode != null) {
			currency = currencyCode.toString();
			// For example, 840 becomes 0840. A code longer than four digits is refused.
			while (currency.length() < 4) {
				currency = "0" + currency;
			}
			// The check is for hex, so A to F pass as well as digits.
			if (currency.length() != 4 || !HexUtil.isValidHex(currency)) {
				return null;
			}
			if (WisePadController.CURRENCY_EXPONENTS.containsKey(currency)) {
				exponent = (Integer) WisePadController.CURRENCY_EXPONENTS.get(currency);
			}
		}
		String amountDigits = toAmountDigits(amount, exponent);
		String cashbackDigits = toAmountDigits(cashbackAmount, exponent);
		if (amountDigits == null || cashbackDigits == null) {
			return null;
		}
		// 06 is six bytes for twelve digits. Both amounts are always present, and a missing one is
		// 0.
		String tlv = "9F0206" + amountDigits + "9F0306" + cashbackDigits;
		if (currency != null) {
			tlv += "5F2A02" + currency;
		}
		if (transactionType != null) {
			// A type of another class makes the whole result null, not just this TLV.
			if (!(transactionType instanceof WisePadController.TransactionType)) {
				return null;
			}
			tlv += "9C01" + HexUtil.byteToHex(transactionTypeCode((WisePadController.TransactionType) transactionType));
		}
		return tlv;
	}

	// The twelve digits of an amount such as "12.5" (exponent 2 gives "000000001250"), or null.
	public static String toAmountDigits(Object amount, int exponent) {
		// Commas count as decimal points, so "12,5" equals "12.5", while "1,234.5" fails the
		// pattern. A minus sign fails too.
		String text = amount == null ? "0" : amount.toString().replaceAll(",", ".");
		// Exponent 2 allows up to 10 integer digits and 1 or 2 fraction digits. Extra fraction
		// digits are refused, not rounded; with exponent 0 no point is allowed.
		String regEx = exponent > 0 ? "\\d{1," + (12 - exponent) + "}(\\.\\d{1," + exponent + "})?" : "\\d{1,12}";
		if (!Pattern.matches(regEx, text)) {
			return null;
		}
		int dotIndex = text.indexOf('.');
		String integer = dotIndex == -1 ? text : text.substring(0, dotIndex);
		String fraction = dotIndex == -1 ? "" : text.substring(dotIndex + 1);
		// For example, "7" with exponent 3 gives "000000007000".
		while (integer.length() < 12 - exponent) {
			integer = "0" + integer;
		}
		while (fraction.length() < exponent) {
			fraction = fraction + "0";
		}
		return integer + fraction;
	}

	// The type byte the reader takes, the same as in the set amount command.
	private static byte transactionTypeCode(WisePadController.TransactionType transactionType) {
		// Every code fits one byte. REVERSAL, and any constant not listed, gives 91.
		switch (transactionType) {
			case GOODS:
				return 4;
			case SERVICES:
				return 8;
			case CASHBACK:
				return 2;
			case INQUIRY:
				return 6;
			case TRANSFER:
				return 16;
			case PAYMENT:
				return 18;
			case REFUND:
				return 20;
			case VOID:
				return 90;
			case REVERSAL:
			default:
				return 91;
		}
	}

	/**
	 * The tags of a hex string of tags, e.g. "9F025F2A" gives "9F02" and "5F2A". A tag whose
	 * first byte ends in 1F goes on while its next bytes have the high bit set.
	 */
	static List<String> splitTags(String tags) {
		List<String> result = new ArrayList<String>();
		int index = 0;
		// A trailing single hex digit is dropped; text that is not hex throws
		// NumberFormatException.
		while (index + 2 <= tags.length()) {
			int end = index + 2;
			if ((Integer.parseInt(tags.substring(index, end), 16) & 0x1F) == 0x1F) {
				while (end + 2 <= tags.length() && (Integer.parseInt(tags.substring(end, end + 2), 16) & 0x80) != 0) {
					end += 2;
				}
				// min keeps a truncated last tag, whereas TlvParser drops a truncated element.
				end = Math.min(end + 2, tags.length());
			}
			result.add(tags.substring(index, end));
			index = end;
		}
		return result;
	}

	/**
	 * Every field is hex; the RID is 5 bytes, the index 1 byte, the exponent 1 or 3 bytes and the
	 * checksum 20 bytes.
	 */
	static boolean isValidCapk(CAPK capk) {
		if (capk == null) {
			return false;
		}
		String[] fields = {capk.location, capk.rid, capk.index, capk.exponent, capk.size, capk.modulus, capk.checksum};
		for (int i = 0; i < fields.length; i++) {
			// location, size and modulus only need to be non-empty hex; their lengths are not
			// checked.
			if (!HexUtil.isNotEmpty(fields[i]) || !HexUtil.isValidHex(fields[i])) {
				return false;
			}
		}
		return capk.rid.length() == 10 && capk.index.length() == 2
				&& (capk.exponent.length() == 2 || capk.exponent.length() == 6) && capk.checksum.length() == 40;
	}

	/**
	 * The SHA-1 of RID, index, modulus and exponent, in upper-case hex.
	 */
	static String computeChecksum(CAPK capk) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// The order RID, index, modulus, exponent is part of the digest, and changing it
			// changes every result.
			String[] fields = {capk.rid, capk.index, capk.modulus, capk.exponent};
			for (int i = 0; i < fields.length; i++) {
				// An odd-length field gets a leading 0, so F is hashed as 0F.
				String field = fields[i].length() % 2 != 0 ? "0" + fields[i] : fields[i];
				digest.update(HexUtil.hexToBytes(field));
			}
			return HexUtil.toHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * The CAPKs of a reply, each starting with its location: DF824A location, DF824B RID, 9F22
	 * index, DF824D exponent, DF8250 size, DF824E modulus, DF824F checksum (the tags updateCAPK
	 * sends), as the readers of WisePadController and of BBDeviceController send them.
	 */
	public static List<CAPK> capks(String data) {
		List<CAPK> capks = new ArrayList<CAPK>();
		List<NamedDeviceInfo> elements = TlvParser.parseList(data);
		CAPK capk = null;
		for (int i = 0; i < elements.size(); i++) {
			String tag = elements.get(i).name;
			String value = elements.get(i).alias;
			// DF824A starts a new CAPK. Elements before the first one are skipped, and a repeated
			// tag overwrites the earlier value.
			if (tag.equals("DF824A")) {
				capk = new CAPK();
				capks.add(capk);
				capk.location = value;
			} else if (capk == null) {
				continue;
			} else if (tag.equals("DF824B")) {
				capk.rid = value;
			} else if (tag.equals("9F22")) {
				capk.index = value;
			} else if (tag.equals("DF824D")) {
				capk.exponent = value;
			} else if (tag.equals("DF8250")) {
				capk.size = value;
			} else if (tag.equals("DF824E")) {
				capk.modulus = value;
			} else if (tag.equals("DF824F")) {
				capk.checksum = value;
			}
		}
		return capks;
	}

	/**
	 * The CAPK as the bridge's record.
	 */
	public static DeviceEvent convertCapk(CAPK capk) {
		DeviceEvent deviceEvent = new DeviceEvent();
		// Fields are copied as references, and any left null stay null.
		deviceEvent.location = capk.location;
		deviceEvent.rid = capk.rid;
		deviceEvent.index = capk.index;
		deviceEvent.exponent = capk.exponent;
		deviceEvent.size = capk.size;
		deviceEvent.modulus = capk.modulus;
		deviceEvent.checksum = capk.checksum;
		return deviceEvent;
	}

	/**
	 * The encryption settings go to the bridge by constant name.
	 */
	static String encryptionMethodValue(WisePadController.EncryptionMethod encryptionMethod) {
		// The bridge receives the constant name, so renaming a constant changes what it gets; null
		// stays null.
		return encryptionMethod == null ? null : encryptionMethod.name();
	}

	static String keySourceValue(WisePadController.EncryptionKeySource keySource) {
		return keySource == null ? null : keySource.name();
	}

	static String paddingMethodValue(WisePadController.EncryptionPaddingMethod paddingMethod) {
		return paddingMethod == null ? null : paddingMethod.name();
	}

	static String keyUsageValue(WisePadController.EncryptionKeyUsage keyUsage) {
		return keyUsage == null ? null : keyUsage.name();
	}

	/**
	 * A print command for a barcode: the module row ("1" dark) drawn height times and encoded by
	 * getImageCommand. A height below 1 gives an empty command.
	 */
	static byte[] barcodeToCommand(String bits, int height) {
		if (height < 1) {
			return new byte[0];
		}
		// One pixel column per module. An empty bits string gives width 0, which createBitmap
		// rejects with IllegalArgumentException.
		Bitmap bars = Bitmap.createBitmap(bits.length(), height, Bitmap.Config.ARGB_8888);
		for (int row = 0; row < height; row++) {
			for (int i = 0; i < bits.length(); i++) {
				if (bits.charAt(i) == '1') {
					bars.setPixel(i, row, Color.BLACK);
				}
			}
		}
		return WisePadController.getImageCommand(bars, 128);
	}
}
