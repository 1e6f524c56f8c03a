/*
 * Sends APN settings as an UPDATE_CONFIG command. All four keys, "operator", "apn", "username" and
 * "password", must be present, and each value is length-checked. The strings are then packed into
 * length-prefixed fields inside a DF8238 TLV, nested in an E0 template. Audio-device connections
 * get CMD_NOT_SUPPORT.
 */
package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

import java.util.Hashtable;

final class SetApnCommand implements Runnable {

	private final Hashtable params;

	SetApnCommand(AudioRouter comm, Hashtable params) {
		this.params = params;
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

		if (BBDeviceController.audioDevice != null) {
			AudioRouter.callbacks.onError(ErrorType.CMD_NOT_SUPPORT, "");
			return;
		}
		
		// check input arguments
		if(!params.containsKey("operator")) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Missing key \"operator\"");
			return;
		}
		if(!params.containsKey("apn")) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Missing key \"apn\"");
			return;
		}
		if(!params.containsKey("username")) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Missing key \"username\"");
			return;
		}
		if(!params.containsKey("password")) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Missing key \"password\"");
			return;
		}
		String operator = (String)params.get("operator");
		// operator and apn must have 1 to 63 characters. username and password may be empty but
		// must also stay under 64.
		if(operator.length() <= 0) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
			return;
		}
		if(operator.length() >= 64) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
			return;
		}
		String apn = (String)params.get("apn");
		if(apn.length() <= 0) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
			return;
		}
		if(apn.length() >= 64) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
			return;
		}
		String username = (String)params.get("username");
		if(username.length() >= 64) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
			return;
		}
		String password = (String)params.get("password");
		if(password.length() >= 64) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
			return;
		}

		// data package
		String unencryptedData = "";
		// The first length byte counts the following 01 byte plus the operator, so "abc" yields 4;
		// every other field's length covers only its own text. Because every length stays below
		// 64, each fits the single-byte cast.
		unencryptedData += HexUtil.byteToHex((byte) (1+operator.length()));
		unencryptedData += "01";
		unencryptedData += HexUtil.stringToHex(operator);
		unencryptedData += HexUtil.byteToHex((byte) apn.length());
		unencryptedData += HexUtil.stringToHex(apn);
		// An empty username still emits a zero length byte, so the password field that follows
		// keeps its position.
		unencryptedData += HexUtil.byteToHex((byte) username.length());
		unencryptedData += HexUtil.stringToHex(username);
		unencryptedData += HexUtil.byteToHex((byte) password.length());
		unencryptedData += HexUtil.stringToHex(password);
		String selectionResultsTLV = "";
		selectionResultsTLV += "DF8238";
		// Lengths are hex digits halved. For example, operator "abc", apn "x" and an empty
		// username and password give 9 bytes (4, 01, abc, 1, x, 0, 0), so this length is 9. The E0
		// length then covers the whole DF8238 TLV.
		selectionResultsTLV += HexUtil.intToHex(unencryptedData.length()/2);
		selectionResultsTLV += unencryptedData;
		version += "E0";
		version += HexUtil.intToHex(selectionResultsTLV.length()/2);
		version += selectionResultsTLV;

		// send data package
		AudioRouter.deviceInfoRepeatCount = 0;
		AudioRouter.currentCommand = new Command(CommandCode.UPDATE_CONFIG, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(version));
		AudioRouter.commLink.sendCommand(AudioRouter.currentCommand);
		
	}
	
}
