package com.bbpos.device;

import com.bbpos.device.BBDeviceController.CheckCardModeType;

import java.util.Hashtable;

/**
 * Runnable that starts a card check: DF8301 the position of checkCardMode (a CheckCardModeType),
 * DF8302 checkCardTimeout in seconds when given.
 */
final class CheckCardCommand extends DataCommand {

	private final Hashtable params;

	CheckCardCommand(Hashtable params) {
		super(CommandCode.CHECK_CARD);
		this.params = params;
	}

	String data() {
		// A missing checkCardMode throws NullPointerException and a wrong type ClassCastException;
		// send reports either as INPUT_INVALID with an empty message.
		return position((CheckCardModeType) this.params.get("checkCardMode"), "DF8301") + option(this.params, "checkCardTimeout", "DF8302");
	}
}
