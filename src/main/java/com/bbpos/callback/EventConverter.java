package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.CardReaderType;
import com.bbpos.callback.EmvSwipeController.EmvOption;
import com.bbpos.callback.EmvSwipeController.StartEmvResult;
import com.bbpos.callback.EmvSwipeController.TransactionType;
import com.bbpos.device.BBDeviceController.CardDataType;
import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.EmvOptionType;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;
import com.bbpos.device.DeviceEvent;
import com.bbpos.device.EnumMapper;
import com.bbpos.wisepad.HexUtil;
import com.bbpos.wisepad.WisePadController;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Converts between the driver's types and BBDeviceController's, name for name, and checks the
 * input of the driver's calls. A null value converts to null.
 */
public final class EventConverter {
	/**
	 * Digits after the decimal point per currency, keyed by the four-digit code ("0840"). It is the
	 * one table WisePadController fills.
	 */
	static final Hashtable currencyDecimals = WisePadController.CURRENCY_EXPONENTS;

	/**
	 * Each of the seven check-card modes maps to the reader type of the same name; any other value
	 * gives null.
	 */
	static CardReaderType convert(CheckCardModeType type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case SWIPE:
				return CardReaderType.SWIPE;
			case INSERT:
				return CardReaderType.INSERT;
			case TAP:
				return CardReaderType.TAP;
			case SWIPE_OR_INSERT:
				return CardReaderType.SWIPE_OR_INSERT;
			case SWIPE_OR_TAP:
				return CardReaderType.SWIPE_OR_TAP;
			case INSERT_OR_TAP:
				return CardReaderType.INSERT_OR_TAP;
			case SWIPE_OR_INSERT_OR_TAP:
				return CardReaderType.SWIPE_OR_INSERT_OR_TAP;
			default:
				return null;
		}
	}

	/**
	 * This direction is handled by EnumMapper, not by a switch here.
	 */
	static CheckCardModeType toCheckCardModeType(CardReaderType type) {
		return EnumMapper.toCheckCardModeType(type);
	}

	/**
	 * Only SUCCESS and FAIL have counterparts; every other card data type gives null, so callers
	 * must handle null.
	 */
	static StartEmvResult convert(CardDataType type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case SUCCESS:
				return StartEmvResult.SUCCESS;
			case FAIL:
				return StartEmvResult.FAIL;
			default:
				return null;
		}
	}

	/**
	 * Only START and START_WITH_FORCE_ONLINE map; any other option gives null.
	 */
	static EmvOptionType toEmvOption(EmvOption option) {
		if (option == null) {
			return null;
		}
		switch (option) {
			case START:
				return EmvOptionType.START;
			case START_WITH_FORCE_ONLINE:
				return EmvOptionType.START_WITH_FORCE_ONLINE;
			default:
				return null;
		}
	}

	/**
	 * The seven transaction types map by name; any other value gives null.
	 */
	static TransactionTypeEnum toTransactionType(TransactionType type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case GOODS:
				return TransactionTypeEnum.GOODS;
			case SERVICES:
				return TransactionTypeEnum.SERVICES;
			case CASHBACK:
				return TransactionTypeEnum.CASHBACK;
			case INQUIRY:
				return TransactionTypeEnum.INQUIRY;
			case TRANSFER:
				return TransactionTypeEnum.TRANSFER;
			case PAYMENT:
				return TransactionTypeEnum.PAYMENT;
			case REFUND:
				return TransactionTypeEnum.REFUND;
			default:
				return null;
		}
	}

	/**
	 * The field mapping is location to DF824A, rid to DF824B, exponent to DF824D, modulus to
	 * DF824E and size to DF8250; toCapk reverses exactly this mapping.
	 */
	static CapkDetail convert(DeviceEvent event) {
		if (event == null) {
			return null;
		}
		CapkDetail capk = new CapkDetail();
		capk.df824a = event.location;
		capk.df824b = event.rid;
		capk.index = event.index;
		capk.df824d = event.exponent;
		capk.df8250 = event.size;
		capk.df824e = event.modulus;
		capk.checksum = event.checksum;
		return capk;
	}

	public static DeviceEvent toCapk(CapkDetail capk) {
		if (capk == null) {
			return null;
		}
		DeviceEvent event = new DeviceEvent();
		event.location = capk.df824a;
		event.rid = capk.df824b;
		event.index = capk.index;
		event.exponent = capk.df824d;
		event.size = capk.df8250;
		event.modulus = capk.df824e;
		event.checksum = capk.checksum;
		return event;
	}

	/**
	 * A CAPK can be sent when all seven fields are given as non-empty hex.
	 */
	static boolean isValidCapk(CapkDetail capk) {
		if (capk == null) {
			return false;
		}
		return isValidInput(capk.df824a) && isValidInput(capk.df824b) && isValidInput(capk.index)
				&& isValidInput(capk.df824d) && isValidInput(capk.df8250) && isValidInput(capk.df824e)
				&& isValidInput(capk.checksum);
	}

	/**
	 * The EMV checksum of a CAPK: SHA-1 over RID, key index, modulus and exponent, in upper-case
	 * hex. An odd-length field gets a leading "0", as in the frame CapkLoadTask builds.
	 */
	static String capkChecksum(CapkDetail capk) {
		// All four fields must be non-null, because evenHex runs before the try. The digest order
		// is RID, index, modulus, exponent. For example, RID "A000000003" and index "9" begin the
		// input as "A00000000309".
		String data = evenHex(capk.df824b) + evenHex(capk.index) + evenHex(capk.df824e) + evenHex(capk.df824d);
		// If getting the digest or decoding the hex throws, the result is an empty string, not an
		// exception.
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			return HexUtil.toHexString(digest.digest(ByteUtils.hexToBytes(data)));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * "ABC" becomes "0ABC"; even-length input is returned unchanged.
	 */
	private static String evenHex(String value) {
		if (value.length() % 2 != 0) {
			return "0" + value;
		}
		return value;
	}

	static boolean isHexString(String value) {
		return HexUtil.isValidHex(value);
	}

	/**
	 * A non-empty hex string.
	 */
	static boolean isValidInput(String value) {
		// Null and empty strings are rejected before the hex check is made.
		return value != null && value.length() > 0 && isHexString(value);
	}

	/**
	 * Splits a hex string of BER tags into the tags, e.g. "9F1A5F2A" gives "9F1A" and "5F2A". A
	 * first byte with all five low bits set starts a multi-byte tag, which goes on while a byte has
	 * its top bit set.
	 */
	static List splitTags(String tags) {
		List list = new ArrayList();
		int index = 0;
		// The loop needs two characters per byte, so a trailing odd digit is dropped: "9F1A5"
		// gives only "9F1A". A non-hex pair throws NumberFormatException.
		while (index + 2 <= tags.length()) {
			int start = index;
			int b = Integer.parseInt(tags.substring(index, index + 2), 16);
			index += 2;
			// 0x9F and 0x5F both have all five low bits set and so start multi-byte tags.
			if ((b & 0x1F) == 0x1F) {
				while (index + 2 <= tags.length()) {
					b = Integer.parseInt(tags.substring(index, index + 2), 16);
					index += 2;
					// A following byte with the top bit clear, such as 0x1A, ends the tag. 0x81
					// would continue it. A tag cut off at the end of the input is kept as far as
					// it goes.
					if ((b & 0x80) == 0) {
						break;
					}
				}
			}
			// Tags are upper-cased, so input "9f1a" yields "9F1A".
			list.add(tags.substring(start, index).toUpperCase());
		}
		return list;
	}
}
