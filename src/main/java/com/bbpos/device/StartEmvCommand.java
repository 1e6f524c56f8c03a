package com.bbpos.device;

import com.bbpos.device.BBDeviceController.CheckCardModeType;
import com.bbpos.device.BBDeviceController.EmvOptionType;

import java.util.Hashtable;

/**
 * Runnable that starts an EMV transaction: DF8303 the position of emvOption (an EmvOptionType),
 * DF8301 that of checkCardMode (a CheckCardModeType) and DF8302 checkCardTimeout in seconds when
 * given.
 */
final class StartEmvCommand extends DataCommand {

	private final Hashtable params;

	StartEmvCommand(Hashtable params) {
		super(CommandCode.START_EMV);
		this.params = params;
	}

	String data() {
		Object checkCardMode = this.params.get("checkCardMode");
		// emvOption is read without a null check, unlike checkCardMode, which adds no DF8301 when
		// absent. Output order is DF8303, DF8301, DF8302.
		return position((EmvOptionType) this.params.get("emvOption"), "DF8303") + (checkCardMode == null ? "" : position((CheckCardModeType) checkCardMode, "DF8301"))
				+ option(this.params, "checkCardTimeout", "DF8302");
	}
}
