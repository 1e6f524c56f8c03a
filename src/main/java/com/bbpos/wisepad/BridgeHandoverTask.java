package com.bbpos.wisepad;

/**
 * Hands the link over to the bridge once the reader answered the handshake as a reader of
 * BBDeviceController's protocol (BluetoothManager): 100 ms later the controller lets go of its own
 * use of the link and of an earlier bridge (resetConnection), then BridgeOpenTask opens the bridge on it.
 */
final class BridgeHandoverTask implements Runnable {

	private CommandQueue owner;

	BridgeHandoverTask(CommandQueue owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			// An interrupt is swallowed, so the reset then runs at once.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		owner.controller.resetConnection();
		// The bridge is opened on the main handler's thread, not on this one.
		WisePadController.mainHandler.post(new BridgeOpenTask(owner.controller));
	}
}
