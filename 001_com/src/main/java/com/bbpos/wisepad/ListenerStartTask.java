package com.bbpos.wisepad;

/**
 * Calls onStart only when the listener is a WisePadCallbackListener.
 */
final class ListenerStartTask implements Runnable {
	ListenerStartTask(WisePadController wisePadController) {
		super();
	}

	public void run() {
		if (WisePadController.listener instanceof WisePadCallbackListener) {
			((WisePadCallbackListener) WisePadController.listener).onStart();
		}
	}
}
