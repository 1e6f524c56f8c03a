/*
 * Takes an int state; run calls onError with no arguments only if the static listener is a
 * PadStateListener, and otherwise does nothing.
 */
package com.bbpos.wisepad;

final class DisplayAsteriskRequestNotifier implements Runnable {

	private final int state;

	DisplayAsteriskRequestNotifier(WisePadController wisePadController, int state) {
		this.state = state;
	}

	public final void run() {
	    if (WisePadController.listener instanceof PadStateListener) {
	    	((PadStateListener) WisePadController.listener).onError();
	    }
	}

}
