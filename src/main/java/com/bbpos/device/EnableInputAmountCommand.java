package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that lets the amount be keyed in on the reader: 5F2A currencyCode and DF8305
 * currencyCharacters, as SetAmountCommand sends them.
 */
final class EnableInputAmountCommand extends DataCommand {

	private final Hashtable params;

	EnableInputAmountCommand(Hashtable params) {
		super(CommandCode.ENABLE_INPUT_AMOUNT);
		this.params = params;
	}

	/**
	 * Currency code goes in 5F2A, followed by the SetAmountCommand.characters output, which is
	 * appended here without a further tag.
	 */
	String data() {
		return tlv(SetAmountCommand.currency(this.params.get("currencyCode")), "5F2A") + SetAmountCommand.characters(this.params.get("currencyCharacters"));
	}
}
