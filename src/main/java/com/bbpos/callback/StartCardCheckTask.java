package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.device.BBDeviceController.CheckCardModeType;

import java.util.Hashtable;

/**
 * Starts a check for a swiped or inserted card (command 0x7A with the prefix alone); in EMV mode
 * the controller checks for SWIPE_OR_INSERT.
 */
final class StartCardCheckTask implements Runnable {
	private EmvSwipeDriver device;

	StartCardCheckTask(EmvSwipeDriver device) {
		this.device = device;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		// The EMV path always asks for SWIPE_OR_INSERT; there is no mode parameter.
		if (EmvSwipeDriver.emvMode) {
			Hashtable<String, Object> params = new Hashtable<String, Object>();
			params.put("checkCardMode", CheckCardModeType.SWIPE_OR_INSERT);
			EmvSwipeDriver.emvController.checkCard(params);
			return;
		}
		// The handler is reset before the frame is built, as in the other frame-sending tasks.
		EmvSwipeDriver.responseHandler.reset();
		byte[] payload = new byte[] {ProtocolConstants.commandPrefix};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x7A, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
