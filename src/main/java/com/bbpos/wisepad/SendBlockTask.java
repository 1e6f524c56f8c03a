/*
 * Sends one block as command 66 in this order: commandPrefix, the total block count for
 * encryptionData, the advanced block index, then the first length bytes of data. A refused send
 * raises DEVICE_BUSY.
 */
package com.bbpos.wisepad;

import java.io.ByteArrayOutputStream;

final class SendBlockTask implements Runnable {
	private WisePadController controller;
	private final int blockSize;
	private final byte[] data;
	private final int length;

	SendBlockTask(WisePadController wisePadController, int i, byte[] bArr, int i2) {
		super();
		this.controller = wisePadController;
		this.blockSize = i;
		this.data = bArr;
		this.length = i2;
	}

	public void run() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(WisePadController.commandPrefix);
		// Example: 500 bytes with blockSize 128 gives ceil(3.91) = 4;
		// ByteArrayOutputStream.write(int) keeps only the low byte.
		baos.write((int) Math.ceil((double) WisePadController.encryptionData.length / (double) this.blockSize));
		// blockIndex is a shared static that is advanced before it is written, so blocks must run
		// one at a time and in order.
		WisePadController.blockIndex = WisePadController.blockIndex + 1;
		baos.write(WisePadController.blockIndex);
		baos.write(this.data, 0, this.length);
		if (!this.controller.sendCommand(new CommandPacket((byte) 66, baos.toByteArray()))) {
			this.controller.onError(WisePadController.Error.DEVICE_BUSY, "");
		}
	}
}
