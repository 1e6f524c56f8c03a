package com.bbpos.device;

/**
 * Runnable that sends a command with no data: getCAPKList, getEmvReportList, getEmvCardData,
 * getEmvCardNumber, getMagStripeCardNumber, powerOnIcc, powerOffIcc.
 */
final class NoDataCommand extends DataCommand {

	NoDataCommand(AudioRouter comm, byte code) {
		super(code);
	}

	final String data() {
		return "";
	}
}
