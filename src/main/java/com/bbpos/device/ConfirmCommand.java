package com.bbpos.device;

/**
 * Runnable that answers the reader's final confirm or verify ID request: DF8307 00 yes, 01 no.
 */
final class ConfirmCommand extends DataCommand {

	private final boolean yes;

	ConfirmCommand(byte code, boolean yes) {
		super(code);
		this.yes = yes;
	}

	String data() {
		// Tag DF8307, length 01, then the one value byte.
		return "DF830701" + (this.yes ? "00" : "01");
	}
}
