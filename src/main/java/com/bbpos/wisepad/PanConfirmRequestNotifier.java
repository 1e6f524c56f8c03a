/*
 * When run, invokes onRequestPanConfirm on the controller's static listener without arguments.
 */
package com.bbpos.wisepad;

final class PanConfirmRequestNotifier implements Runnable {

	PanConfirmRequestNotifier(WisePadController wisePadController) {
	}

	public final void run() {
		WisePadController.listener.onRequestPanConfirm();
	}

}
