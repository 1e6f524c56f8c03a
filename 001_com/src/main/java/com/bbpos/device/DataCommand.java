package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

/**
 * Runnable of a CAPK, EMV report, log and card data, settings read, ICC or key command: the
 * checks of the first-commit builders (a link, a ready reader, an audio link connected; the
 * older reader behind audioDevice has no such command, CMD_NOT_SUPPORT), then the command with
 * its code and the TLV data its data() builds. Bad input (data() gives null or throws) is
 * INPUT_INVALID; an IllegalArgumentException's message says why.
 */
abstract class DataCommand implements Runnable {

	private final byte code;

	DataCommand(byte code) {
		this.code = code;
	}

	/**
	 * The command's TLV data in hex; null for bad input.
	 */
	abstract String data();

	public final void run() {

		if (AudioRouter.commLink == null) {
			AudioRouter.callbacks.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!AudioRouter.callbacks.isReady()) {
			AudioRouter.callbacks.onNotReady();
			return;
		}

		if (AudioRouter.commLink.getConnectionMode()==ConnectionMode.AUDIO && !AudioRouter.commLink.connected && BBDeviceController.audioDevice==null) {
			AudioRouter.commLink.connect();
			if (!AudioRouter.commLink.connected && BBDeviceController.audioDevice == null) {
				return;
			}
		}

		if (BBDeviceController.audioDevice != null) {
			AudioRouter.callbacks.onError(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}

		String data;
		try {
			data = data();
		} catch (RuntimeException e) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, e.getClass() == IllegalArgumentException.class ? e.getMessage() : "");
			return;
		}
		if (data == null) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
			return;
		}

		// send data package
		AudioRouter.deviceInfoRepeatCount = 0;
		AudioRouter.currentCommand = new Command(code, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(data));
		AudioRouter.commLink.sendCommand(AudioRouter.currentCommand);
	}
}
