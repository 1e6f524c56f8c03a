package com.bbpos.wisepad;

import java.io.ByteArrayOutputStream;

/**
 * Sends one CAPK chunk as command 104 with the prefix, total block count and a 1-based index;
 * refused while the bridge is enabled.
 */
final class SendCapkBlockTask implements Runnable {
	private WisePadController controller;
	private final byte[] data;
	private final int length;

	SendCapkBlockTask(WisePadController wisePadController, byte[] bArr, int i) {
		super();
		this.controller = wisePadController;
		this.data = bArr;
		this.length = i;
	}

	public void run() {
		// Checked before blockIndex changes, so a refused block does not advance the index.
		if (WisePadController.bridgeEnabled) {
			this.controller.onError(WisePadController.Error.CMD_NOT_AVAILABLE, "");
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(WisePadController.commandPrefix);

		// CAPK blocks are fixed at 240 bytes, so 1000 bytes gives ceil(4.17) = 5 blocks; the
		// count must fit in one byte.
		baos.write((int) Math.ceil((double) WisePadController.capkData.length / 240.0d));

		WisePadController.blockIndex = WisePadController.blockIndex + 1;
		// write(int) keeps the low 8 bits, so the index wraps after 255.
		baos.write(WisePadController.blockIndex);

		baos.write(this.data, 0, this.length);

		// The command queue is cleared before each block is sent.
		WisePadController.commandQueue.reset();
		// By this point the index has already advanced, even if the send fails.
		if (!this.controller.sendCommand(new CommandPacket((byte) 104, baos.toByteArray()))) {
			this.controller.onError(WisePadController.Error.DEVICE_BUSY, "");
		}
	}
}
