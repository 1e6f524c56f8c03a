/*
 * Empty handle type whose constructor accepts a controller but keeps nothing.
 */
package com.bbpos.device;

class DeviceHandle {

	DeviceHandle(BBDeviceController deviceController) {
	}	
}
