package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that starts a PIN entry: 5A the pan (hex) and DF8302 pinEntryTimeout in seconds, each
 * when given.
 */
final class StartPinEntryCommand extends DataCommand {

	private final Hashtable params;

	StartPinEntryCommand(Hashtable params) {
		super(CommandCode.START_PIN_ENTRY);
		this.params = params;
	}

	String data() {
		// Order is fixed: the pan TLV always comes before the timeout TLV.
		return option(this.params, "pan", "5A") + option(this.params, "pinEntryTimeout", "DF8302");
	}
}
