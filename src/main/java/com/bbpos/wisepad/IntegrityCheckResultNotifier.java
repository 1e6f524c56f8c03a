/*
 * Takes a boolean; run calls onReady with no arguments only if the static listener is a
 * WisePadEventListener, otherwise nothing happens.
 */
package com.bbpos.wisepad;

final class IntegrityCheckResultNotifier implements Runnable {

	private final boolean enabled;
	
	IntegrityCheckResultNotifier(WisePadController wisePadController, boolean enabled) {
		this.enabled = enabled;
	}
	
	public final void run() {
	    if (WisePadController.listener instanceof WisePadEventListener) {
	    	((WisePadEventListener) WisePadController.listener).onReady();
	    }
	}

}
