/*
 * Hands the confirmation flag captured at construction to
 * WisePadController.listener.onReturnAmountConfirmResult when run.
 */
package com.bbpos.wisepad;

final class AmountConfirmCallbackTask implements Runnable {
    private final boolean confirmed;
    AmountConfirmCallbackTask(WisePadController controller,boolean z) {
        super();
        this.confirmed = z;
    }

    public void run() {
        try {
            // Pauses 100 ms first; a failed sleep is ignored and the result still goes out.
            Thread.sleep(100);
        } catch (Exception e) {
        }
        WisePadController.listener.onReturnAmountConfirmResult(this.confirmed);
    }
}
