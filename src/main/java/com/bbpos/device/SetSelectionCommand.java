/*
 * Sends selection data as a SET_SELECTION command whose payload is the caller's hex wrapped in a
 * single DF2B TLV. When an audioDevice is present, the raw string is passed to it instead. It also
 * clears the class 15 extra values and the pending flag that SetTagTableCommand leaves in
 * AudioRouter.
 */
package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

final class SetSelectionCommand implements Runnable {

	private final String data;

	SetSelectionCommand(AudioRouter comm, String data) {
		this.data = data;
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
			BBDeviceController.audioDevice.setSelection(data);
			return;
		}

		if(!HexUtil.isValidHex(data)) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
			return;
		}

		// Cleared only on the wire path; the audioDevice path returns earlier and leaves the field
		// as it was.
		AudioRouter.extraTagValues = null;
		String unencryptedData = data;
		
		String combinedData = unencryptedData;
		
		version += "DF2B";
		// The length is the data's byte count, so "0102" gives 2.
		version += HexUtil.intToHex(combinedData.length()/2);
		version += combinedData;
		
		// send data package
		AudioRouter.deviceInfoRepeatCount = 0;
		AudioRouter.currentCommand = new Command(CommandCode.SET_SELECTION, (byte) 0x00, (byte) 0x00, HexUtil.hexToBytes(version));
		AudioRouter.commLink.sendCommand(AudioRouter.currentCommand);

		// Reset after sendCommand returns, so the flag SetTagTableCommand sets to true reads false
		// once this selection has been sent.
		AudioRouter.tagTablePending = false;
	}
	
}
