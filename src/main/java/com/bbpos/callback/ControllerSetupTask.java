package com.bbpos.callback;

import com.bbpos.device.BBDeviceController;

import java.util.Hashtable;

/**
 * Runs on the main handler for sendAndWait: creates the BBDeviceController that EMV mode works
 * through, with the adapter as its listener, switches the driver to EMV mode and starts the
 * controller's audio link with the given data.
 */
final class ControllerSetupTask implements Runnable {
	private final ReaderEventAdapter queue;
	private final Hashtable data;
	private EmvSwipeDriver device;

	ControllerSetupTask(EmvSwipeDriver device, ReaderEventAdapter queue, Hashtable data) {
		this.device = device;
		this.queue = queue;
		this.data = data;
	}

	public final void run() {
		// sendAndWait polls until this static is non-null and the adapter reports finished, so
		// both must happen before that method returns.
		EmvSwipeDriver.emvController = new BBDeviceController(EmvSwipeDriver.appContext, queue);
		EmvSwipeDriver.emvMode = true;
		EmvSwipeDriver.emvController.startAudioModeWithParams(data);
	}
}
