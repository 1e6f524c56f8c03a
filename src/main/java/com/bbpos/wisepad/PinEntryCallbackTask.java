/*
 * Passes the stored PinEntryResult and its Hashtable, the caller's reference rather than a copy,
 * to onReturnPinEntryResult on the static listener when run.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class PinEntryCallbackTask implements Runnable {
    private final WisePadController.PinEntryResult result;
	private final Hashtable data;

    PinEntryCallbackTask(WisePadController controller, WisePadController.PinEntryResult pinEntryResult, Hashtable hashtable) {
        super();
        this.result = pinEntryResult;
        this.data = hashtable;
    }

    public void run() {
        WisePadController.listener.onReturnPinEntryResult(this.result, this.data);
    }
}
