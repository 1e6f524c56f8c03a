package com.bbpos.device;

import com.bbpos.device.BBDeviceController.CurrencyCharacterType;
import com.bbpos.device.BBDeviceController.TransactionTypeEnum;
import com.bbpos.wisepad.TlvUtil;
import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;

/**
 * Runnable that sends the amount the reader asked for: 9F02 amount and 9F03 cashbackAmount
 * (decimal text, a comma or a point before as many fraction digits as the currency has, twelve
 * digits in all, as TlvUtil.toAmountDigits writes them; missing is 0), 5F2A currencyCode (the ISO
 * 4217 number, zero-padded to four digits, one of WisePadController.CURRENCY_EXPONENTS), DF8304
 * the position of transactionType (a TransactionTypeEnum) and DF8305 the display bytes of the one
 * to three currencyCharacters (CurrencyCharacterType) when given.
 */
final class SetAmountCommand extends DataCommand {

	private final Hashtable params;

	SetAmountCommand(Hashtable params) {
		super(CommandCode.SET_AMOUNT);
		this.params = params;
	}

	String data() {
		String currency = currency(this.params.get("currencyCode"));
		// currency() has already rejected codes without an exponent, so this lookup finds one.
		int exponent = ((Integer) WisePadController.CURRENCY_EXPONENTS.get(currency)).intValue();
		// Tags are joined in a fixed order: 9F02, 9F03, 5F2A, DF8304, then DF8305 when characters
		// are given.
		return tlv(TlvUtil.toAmountDigits(this.params.get("amount"), exponent), "9F02") + tlv(TlvUtil.toAmountDigits(this.params.get("cashbackAmount"), exponent), "9F03") + tlv(currency, "5F2A")
				+ position((TransactionTypeEnum) this.params.get("transactionType"), "DF8304") + characters(this.params.get("currencyCharacters"));
	}

	/**
	 * The currency code zero-padded to four digits; one without an exponent fails.
	 */
	static String currency(Object code) {
		// A missing currencyCode leaves this null, and length() then throws NullPointerException.
		String currency = (String) code;
		// Pads on the left, e.g. "840" becomes "0840"; longer codes stay unchanged.
		while (currency.length() < 4) {
			currency = "0" + currency;
		}
		if (!WisePadController.CURRENCY_EXPONENTS.containsKey(currency)) {
			throw new IllegalArgumentException(currency);
		}
		return currency;
	}

	/**
	 * DF8305 with one to three currency characters, nothing for none given.
	 */
	static String characters(Object value) {
		CurrencyCharacterType[] characters = (CurrencyCharacterType[]) value;
		// Null is allowed and yields an empty string, but an empty array is rejected.
		if (characters != null && (characters.length == 0 || characters.length > 3)) {
			throw new IllegalArgumentException("currencyCharacters");
		}
		return characters == null ? "" : tlv(EnumMapper.toCurrencyCharacters(characters), "DF8305");
	}
}
