/*
 * Builds Wi-Fi settings from whichever of "ssid", "password", "url" and "portNumber" are present,
 * encoding each as its own TLV in that fixed order. The joined hex goes to comm.updateWifiSettings
 * rather than being sent as a command here. Audio-device connections get CMD_NOT_SUPPORT, and a
 * config with none of the keys is rejected.
 */
package com.bbpos.device;

import com.bbpos.device.BBDeviceController.ConnectionMode;
import com.bbpos.device.BBDeviceController.ErrorType;
import com.bbpos.wisepad.HexUtil;

import java.nio.ByteBuffer;
import java.util.Hashtable;

final class SetWifiConfigCommand implements Runnable {

	private final Hashtable config;
	private AudioRouter comm;

	SetWifiConfigCommand(AudioRouter comm, Hashtable config) {
		this.comm = comm;
		this.config = config;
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

		String version = "";
		
		// check input arguments
		if(config.containsKey("ssid")) {
			String ssid = (String)config.get("ssid");
			// ssid and url need 1 to 63 characters. password may be empty, which gives a DF820A
			// TLV of length zero.
			if(ssid.length() <= 0) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
				return;
			}
			if(ssid.length() >= 64) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
				return;
			}
			String ssidHex = HexUtil.stringToHex((String)config.get("ssid"));
			String ssidTLV = "";
			ssidTLV += "DF8209";
			// Each length is the hex form's character count halved, so it counts bytes, not
			// characters of the original string.
			ssidTLV += HexUtil.intToHex(ssidHex.length()/2);
			ssidTLV += ssidHex;
			version += ssidTLV;
		}
		if(config.containsKey("password")) {
			String password = (String)config.get("password");
			if(password.length() < 0) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
				return;
			}
			if(password.length() >= 64) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
				return;
			}
			String passwordHex = HexUtil.stringToHex((String)config.get("password"));
			String passwordTLV = "";
			passwordTLV += "DF820A";
			passwordTLV += HexUtil.intToHex(passwordHex.length()/2);
			passwordTLV += passwordHex;
			version += passwordTLV;
		}
		if(config.containsKey("url")) {
			String url = (String)config.get("url");
			if(url.length() <= 0) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
				return;
			}
			if(url.length() >= 64) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
				return;
			}
			String urlHex = HexUtil.stringToHex((String)config.get("url"));
			String urlTLV = "";
			urlTLV += "DF8214";
			urlTLV += HexUtil.intToHex(urlHex.length()/2);
			urlTLV += urlHex;
			version += urlTLV;
		}
		if(config.containsKey("portNumber")) {
			String portNumber = (String)config.get("portNumber");
			try {
				// A non-numeric string throws NumberFormatException, which the catch reports as an
				// invalid "portNumber". Accepted values run from 0 to 65535.
				int iPortNumber = Integer.parseInt(portNumber);
				if(iPortNumber < 0) {
					AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
					return;
				}
				if(iPortNumber >= 65536) {
					AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
					return;
				}
				// port number is sent as little-endian bytes
				byte[] iPortNumberBytes = ByteBuffer.allocate(4).putInt(iPortNumber).array();
				// ByteBuffer writes big-endian, so reading indexes 3 down to 0 reverses the order.
				// For example, 8080 is 00 00 1F 90 and is emitted as 901F0000, always a 4-byte
				// value.
				String portNumberHex = HexUtil.byteToHex(iPortNumberBytes[3])+HexUtil.byteToHex(iPortNumberBytes[2])+HexUtil.byteToHex(iPortNumberBytes[1])+HexUtil.byteToHex(iPortNumberBytes[0]);
				String portNumberTLV = "";
				portNumberTLV += "DF8212";
				portNumberTLV += HexUtil.intToHex(portNumberHex.length()/2);
				portNumberTLV += portNumberHex;
				version += portNumberTLV;
			} catch(Exception e) {
				AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "Invalid \"portNumber\"");
				return;
			}
		}

		// An empty string here means none of the four keys was present.
		if(version.equalsIgnoreCase("")) {
			AudioRouter.callbacks.onError(ErrorType.INPUT_INVALID, "");
			return;
		}
		// The router receives the TLV hex string rather than a Command; how it reaches the device
		// is left to updateWifiSettings.
		comm.updateWifiSettings(version);
	}
}
