package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

/**
 * Tells the reader whether the server can be reached: 0x00 when connected, 0x01 when not
 * (command 0x0C). BBDeviceController has no such call, so in EMV mode nothing is sent.
 */
final class ServerConnectivityTask implements Runnable {
	private final boolean isConnected;
	private EmvSwipeDriver device;

	ServerConnectivityTask(EmvSwipeDriver device, boolean isConnected) {
		this.device = device;
		this.isConnected = isConnected;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		// EMV mode returns here after the initialization check, with no error and no listener
		// call.
		if (EmvSwipeDriver.emvMode) {
			return;
		}
		// The response handler is reset only when a frame is sent.
		EmvSwipeDriver.responseHandler.reset();
		byte[] payload = new byte[] {isConnected ? (byte) 0x00 : (byte) 0x01};
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x0C, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
