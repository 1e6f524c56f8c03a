/*
 * Holds one boolean result and, when run, hands it to the static listener's
 * onReturnEnableInputAmountResult callback.
 */
package com.bbpos.wisepad;

final class EnableInputAmountNotifier implements Runnable {

    private final boolean enabled;

    EnableInputAmountNotifier(WisePadController wisePadController, boolean enabled) {
        this.enabled = enabled;
    }

    public final void run() {
        WisePadController.listener.onReturnEnableInputAmountResult(this.enabled);
    }

}
