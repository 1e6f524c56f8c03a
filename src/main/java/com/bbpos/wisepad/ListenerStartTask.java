package com.bbpos.wisepad;

/**
 * Calls onStart only when the listener is a PadStateListener.
 */
final class ListenerStartTask implements Runnable {
	ListenerStartTask(WisePadController wisePadController) {
		super();
	}

	public void run() {
		if (WisePadController.listener instanceof PadStateListener) {
			((PadStateListener) WisePadController.listener).onStart();
		}
	}
}
