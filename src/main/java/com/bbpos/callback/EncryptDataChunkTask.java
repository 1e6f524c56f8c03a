package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;
import com.bbpos.wisepad.HexUtil;

import java.util.Hashtable;

/**
 * Sends one block of pendingData for encryption as command 0x42, laid out as the CAPK blocks of
 * CapkChunkTask. In EMV mode the whole data goes to the controller with the first block
 * instead.
 */
final class EncryptDataChunkTask implements Runnable {
	private final byte[] chunk;
	private final int length;
	private EmvSwipeDriver device;

	EncryptDataChunkTask(EmvSwipeDriver device, Hashtable unused, byte[] chunk, int length) {
		this.device = device;
		this.chunk = chunk;
		this.length = length;
	}

	public final void run() {
		// If ensureInitialized returns false, this task does nothing further, in either mode.
		if (!device.ensureInitialized()) {
			return;
		}
		if (EmvSwipeDriver.emvMode) {
			// In EMV mode only the task with chunkIndex 0 forwards data, and it forwards all of
			// pendingData, so the controller gets it once and later chunks do nothing.
			if (EmvSwipeDriver.chunkIndex == 0) {
				Hashtable<String, Object> params = new Hashtable<String, Object>();
				params.put("data", HexUtil.toHexString(EmvSwipeDriver.pendingData));
				EmvSwipeDriver.emvController.encryptData(params);
			}
			return;
		}
		// The first argument is the total length of pendingData, not the length of this block.
		byte[] payload = CapkChunkTask.blockPayload(EmvSwipeDriver.pendingData.length, chunk, length);
		EmvSwipeDriver.responseHandler.reset();
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x42, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
