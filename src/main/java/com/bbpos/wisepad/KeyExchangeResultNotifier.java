/*
 * Takes a boolean and a Hashtable; run calls onClosed with no arguments only when the controller's
 * static listener is a WisePadEventListener, and otherwise makes no call.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class KeyExchangeResultNotifier implements Runnable {

    private final boolean enabled;
    private final Hashtable data;
	
	KeyExchangeResultNotifier(WisePadController wisePadController, boolean enabled, Hashtable data) {
		this.enabled = enabled;
		this.data = data;
	}
	
	public final void run() {
	    if (WisePadController.listener instanceof WisePadEventListener) {
	    	((WisePadEventListener) WisePadController.listener).onClosed();
	    }
	}

}
