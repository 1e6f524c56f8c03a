package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.callback.EmvSwipeController.LegacyInjectType;

/**
 * The deprecated key injection: the prefix and the key type's position (command 0x90).
 * BBDeviceController has no such call, so in EMV mode it is reported as CMD_NOT_AVAILABLE.
 */
final class LegacyInjectionTask implements Runnable {
	private final LegacyInjectType keyType;
	private EmvSwipeDriver device;

	LegacyInjectionTask(EmvSwipeDriver device, LegacyInjectType keyType) {
		this.device = device;
		this.keyType = keyType;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			device.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
			return;
		}
		EmvSwipeDriver.responseHandler.reset();
		// The key type is sent as its ordinal, so reordering LegacyInjectType changes the byte
		// sent.
		byte[] payload = new byte[] {ProtocolConstants.commandPrefix, (byte) keyType.ordinal()};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x90, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
