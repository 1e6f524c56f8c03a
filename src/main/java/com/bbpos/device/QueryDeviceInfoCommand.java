/*
 * Runs one device-info query. After the shared guards on AudioRouter's static link and callbacks,
 * it either hands the query to BBDeviceController.audioDevice or builds a payload. That payload
 * holds a single DF59 TLV carrying the query-type byte and is sent as a QUERY_INFO command.
 */
package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

final class QueryDeviceInfoCommand implements Runnable {


	QueryDeviceInfoCommand(AudioRouter comm) {
	}

	public final void run() {

		if (AudioRouter.commLink == null) {
			AudioRouter.callbacks.onError(ErrorType.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!AudioRouter.callbacks.isReady()) {
			AudioRouter.callbacks.onNotReady();
			return;
		}

		// In audio mode, with no link and no audioDevice, one connect attempt is made. If neither
		// appears, the run ends without any callback to the caller.
		if (AudioRouter.commLink.getConnectionMode()==ConnectionMode.AUDIO && !AudioRouter.commLink.connected && BBDeviceController.audioDevice==null) {
			AudioRouter.commLink.connect();
			if (!AudioRouter.commLink.connected && BBDeviceController.audioDevice == null) {
				return;
			}
		}

		if (BBDeviceController.audioDevice != null) {
			BBDeviceController.audioDevice.queryDeviceInfo();
			return;
		}

		String version = "";

		String queryType = HexUtil.byteToHex(CommandCode.QUERY_INFO_TYPE);
		
		String amountTlv = "";
		amountTlv += "DF59";
		// The length is the hex character count halved, i.e. the byte count, so a two-digit type
		// gives 1.
		amountTlv += HexUtil.intToHex(queryType.length()/2);
		amountTlv += queryType;
		version += amountTlv;

		// send data package
		AudioRouter.deviceInfoRepeatCount = 0;
		// The command is kept in the shared currentCommand field as well as sent; the repeat
		// counter is zeroed just before.
		AudioRouter.currentCommand = new Command(CommandCode.QUERY_INFO, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(version));
		AudioRouter.commLink.sendCommand(AudioRouter.currentCommand);

	}
	
}
