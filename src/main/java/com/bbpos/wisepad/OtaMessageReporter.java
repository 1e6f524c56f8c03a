/*
 * Passes the stored text to BBDeviceOTAController's internalFunction1 with false. Any Throwable
 * from getInstance or that call is reported to the controller as an UNKNOWN error with an empty
 * message.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaMessageReporter implements Runnable {

	private CommandQueue owner;
	private final String data;

	OtaMessageReporter(CommandQueue owner, String data) {
		this.owner = owner;
		this.data = data;
	}

	@Override
	public final void run() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(false, this.data);
		} catch (Throwable e) {
			owner.controller.onError(WisePadController.Error.UNKNOWN, "");
		}
	}
}
