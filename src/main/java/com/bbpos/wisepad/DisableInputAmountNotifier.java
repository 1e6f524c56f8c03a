/*
 * Holds one boolean result and, when run, hands it to the static listener's
 * onReturnDisableInputAmountResult callback.
 */
package com.bbpos.wisepad;

final class DisableInputAmountNotifier implements Runnable {

    private final boolean enabled;

    DisableInputAmountNotifier(WisePadController wisePadController, boolean enabled) {
        this.enabled = enabled;
    }

    public final void run() {
        WisePadController.listener.onReturnDisableInputAmountResult(this.enabled);
    }

}
