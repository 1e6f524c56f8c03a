/*
 * Extends the controller listener with callbacks for the ready, failed and closed events.
 */
package com.bbpos.wisepad;

interface WisePadEventListener extends WisePadController.WisePadControllerListener {
	void onReady();
	void onFailed();
	void onClosed();
}
