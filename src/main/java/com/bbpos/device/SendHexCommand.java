/*
 * Wraps caller-supplied TLV hex in one outer template and sends it as UPDATE_CONFIG. It shares the
 * guard sequence of the other commands, but reports CMD_NOT_SUPPORT instead of delegating when an
 * audioDevice is present.
 */
package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;
import com.bbpos.wisepad.TlvParser;

final class SendHexCommand implements Runnable {

	private final String hexData;

	SendHexCommand(AudioRouter comm, String hexData) {
		this.hexData = hexData;
	}

	public final void run() {

		String version = "";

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

		// This command has no audioDevice counterpart, so the caller gets an error rather than a
		// delegated call.
		if (BBDeviceController.audioDevice != null) {
			AudioRouter.callbacks.onError(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}

		// check input arguments
		if (!HexUtil.isValidHex(hexData)) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		// more than one parsed entry is sent under E1, otherwise under E0
		if (TlvParser.parse(hexData).size() > 1) {
			version += "E1";
			// The outer length is the raw input's byte count: "9F020100" is 8 hex characters, so
			// 4. Both branches use the same length and body; only the outer tag differs.
			version += HexUtil.intToHex(hexData.length()/2);
			version += hexData;
		} else {
			version += "E0";
			version += HexUtil.intToHex(hexData.length()/2);
			version += hexData;
		}

		// send data package
		AudioRouter.deviceInfoRepeatCount = 0;
		// The payload is the outer tag, its length, then the caller's hex unchanged.
		AudioRouter.currentCommand = new Command(CommandCode.UPDATE_CONFIG, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(version));
		AudioRouter.commLink.sendCommand(AudioRouter.currentCommand);
	}
	
}
