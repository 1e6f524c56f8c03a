package com.bbpos.wisepad;

import com.bbpos.device.BBDeviceController;
import com.bbpos.device.DeviceEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Converts what BBDeviceController reports into the controller's types, for BridgeEventAdapter.
 */
final class BridgeEventConverter {

	private BridgeEventConverter() {
	}

	/**
	 * The device's CAPK record as a CAPK; null gives null.
	 */
	static CAPK toCapk(DeviceEvent deviceEvent) {
		// The device's CAPK fields are copied one by one, so a field added to either type must be
		// added here as well.
		if (deviceEvent == null) {
			return null;
		}
		CAPK capk = new CAPK();
		capk.location = deviceEvent.location;
		capk.rid = deviceEvent.rid;
		capk.index = deviceEvent.index;
		capk.exponent = deviceEvent.exponent;
		capk.size = deviceEvent.size;
		capk.modulus = deviceEvent.modulus;
		capk.checksum = deviceEvent.checksum;
		return capk;
	}

	/**
	 * The start-EMV result of the same name; null gives null.
	 */
	static WisePadController.StartEmvResult toStartEmvResult(BBDeviceController.CardDataType cardDataType) {
		if (cardDataType == null) {
			return null;
		}
		// valueOf throws IllegalArgumentException when StartEmvResult has no constant with exactly
		// this name, so the two enums must keep matching names.
		return WisePadController.StartEmvResult.valueOf(cardDataType.name());
	}

	/**
	 * A copy of a settings result in which each device terminal-setting status becomes the
	 * TerminalSettingStatus of the same name; other values are copied as they are.
	 */
	static Hashtable toSettingsResult(Hashtable hashtable) {
		if (hashtable == null) {
			return null;
		}
		// The input table is left unchanged; keys are kept as they are.
		Hashtable result = new Hashtable();
		for (Enumeration keys = hashtable.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = hashtable.get(key);
			if (value instanceof BBDeviceController.ParamType) {
				// Throws IllegalArgumentException if TerminalSettingStatus lacks a constant of the
				// same name.
				value = WisePadController.TerminalSettingStatus.valueOf(((BBDeviceController.ParamType) value).name());
			}
			result.put(key, value);
		}
		return result;
	}
}
