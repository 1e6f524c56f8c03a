package com.bbpos.device;

/**
 * Receives the POS module's reports for the controller that started it.
 */
final class PosCallback {

	private final BBDeviceController controller;

	PosCallback(BBDeviceController controller) {
		// The controller is fixed at construction; one callback serves one controller.
		this.controller = controller;
	}
}
