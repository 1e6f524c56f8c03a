package com.bbpos.device;

import java.util.Hashtable;

/**
 * Runnable that starts printing: DF8308 numOfReceipt, the receipts printed each time, and DF8309
 * reprintTimeout, the minutes reprints are allowed for; both Integers.
 */
final class StartPrintingCommand extends DataCommand {

	private final Hashtable params;

	StartPrintingCommand(Hashtable params) {
		super(CommandCode.START_PRINTING);
		this.params = params;
	}

	String data() {
		// Both values are cast to Integer, so a key holding a String or another type throws
		// ClassCastException here.
		return tlv((Integer) this.params.get("numOfReceipt"), "DF8308") + tlv((Integer) this.params.get("reprintTimeout"), "DF8309");
	}
}
