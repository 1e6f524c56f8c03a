/*
 * Takes a boolean and a Hashtable; run calls onFailed with no arguments only when the controller's
 * static listener is a WisePadEventListener, and any other listener gets no call.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class InjectMasterKeyResultNotifier implements Runnable {

    private final boolean enabled;
    private final Hashtable data;
	
	InjectMasterKeyResultNotifier(WisePadController wisePadController, boolean enabled, Hashtable data) {
		this.enabled = enabled;
		this.data = data;
	}
	
	public final void run() {
	    if (WisePadController.listener instanceof WisePadEventListener) {
	    	((WisePadEventListener) WisePadController.listener).onFailed();
	    }
	}

}
