package com.bbpos.wisepad;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaNoDataTask implements Runnable {

	private CommandQueue owner;

	OtaNoDataTask(CommandQueue owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "No data");
		} catch (Throwable e) {
			owner.controller.onError(WisePadController.Error.UNKNOWN, "");
		}
	}
}
