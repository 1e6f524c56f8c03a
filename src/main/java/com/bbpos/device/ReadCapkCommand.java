/*
 * Requests a CAPK read. After the shared link, readiness and audio-connect guards, it delegates to
 * audioDevice when one exists. Otherwise it validates params and builds a payload from the
 * optional "rid" and "index" entries, sent as READ_CAPK.
 */
package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

import java.util.Hashtable;

final class ReadCapkCommand implements Runnable {

	private final Hashtable params;

	ReadCapkCommand(AudioRouter comm, Hashtable params) {
		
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

		// Delegation happens before any input check, so audioDevice receives params unvalidated on
		// this path.
		if (BBDeviceController.audioDevice != null) {
			BBDeviceController.audioDevice.readCapk(params);
			return;
		}

		if(!HexUtil.isValidInput(params)) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid input");
			return;
		}

		// A null params appends nothing, so READ_CAPK then goes out with an empty payload.
		if(params != null) {
			try {
				// RID
				Object value = params.get("rid");
				// The RID is encoded under tag DF824B and placed first; a missing key is skipped
				// rather than rejected.
				if(value != null) {
					String tlvData = HexUtil.buildTlv(value, "DF824B");
					// buildTlv returning null marks a value it could not encode, and the whole
					// command is then dropped with an error.
					if(tlvData == null) {
						AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
						return;
					}
					version += tlvData;
				}
				
				// key index
				value = params.get("index");
				if(value != null) {
					// The key index is encoded under 9F22 after the RID, so with both keys the
					// payload is the RID TLV followed by the index TLV.
					String tlvData = HexUtil.buildTlv(value, "9F22");
					if(tlvData == null) {
						AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
						return;
					}
					version += tlvData;
				}
			} catch(Exception e) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
				return;
			}
		}

		// send data package
		AudioRouter.deviceInfoRepeatCount = 0;
		AudioRouter.currentCommand = new Command(CommandCode.READ_CAPK, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(version));
		AudioRouter.commLink.sendCommand(AudioRouter.currentCommand);
		
	}
	
}
