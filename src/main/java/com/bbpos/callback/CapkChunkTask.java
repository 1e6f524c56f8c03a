package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.ErrorCode;

import java.io.ByteArrayOutputStream;

/**
 * Sends one block of the CAPK record in secondaryData as command 0x68. The reader's
 * acknowledgement of 0x68 makes the driver send the next block.
 */
final class CapkChunkTask implements Runnable {
	private final byte[] chunk;
	private final int length;
	private EmvSwipeDriver device;

	CapkChunkTask(EmvSwipeDriver device, byte[] chunk, int length) {
		this.device = device;
		this.chunk = chunk;
		this.length = length;
	}

	public final void run() {
		if (!device.ensureInitialized()) {
			return;
		}
		// Built before the send, so chunkIndex has already advanced even when the send is then
		// refused.
		byte[] payload = blockPayload(EmvSwipeDriver.secondaryData.length, chunk, length);
		EmvSwipeDriver.responseHandler.reset();
		if (!EmvSwipeDriver.sendCommand(new CommandFrame((byte) 0x68, payload))) {
			device.onError(ErrorCode.DEVICE_BUSY, "");
		}
	}

	/**
	 * The payload of one block of a chunked transfer of totalLength bytes: the prefix, the block
	 * count (240 bytes a block, rounded up), the 1-based block index and the block. The index is
	 * advanced before it is written, so the block sent after a reset to 0 is block 1, and the next
	 * sendNextChunk or sendNextChunkAlt starts after this block.
	 */
	static byte[] blockPayload(int totalLength, byte[] chunk, int length) {
		ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
		cmdStream.write(ProtocolConstants.commandPrefix);
		// Counted over the whole record, e.g. 500 bytes give ceil(2.08) = 3; the count must fit
		// one byte, so at most 61,200 bytes.
		cmdStream.write((int) Math.ceil(totalLength / 240.0d));
		EmvSwipeDriver.chunkIndex++;
		// write keeps the low 8 bits, so an index past 255 wraps.
		cmdStream.write(EmvSwipeDriver.chunkIndex);
		cmdStream.write(chunk, 0, length);
		return cmdStream.toByteArray();
	}
}
