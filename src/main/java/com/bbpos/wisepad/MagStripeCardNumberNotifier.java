/*
 * Pairs a CheckCardResult with a magnetic stripe card number string; running it delivers both,
 * result first, to onReturnMagStripeCardNumber on the listener WisePadController holds when run
 * executes.
 */
package com.bbpos.wisepad;

final class MagStripeCardNumberNotifier implements Runnable {

    private final WisePadController.CheckCardResult checkCardResult;
    private final String magStripeCardNumber;

    MagStripeCardNumberNotifier(WisePadController wisePadController, WisePadController.CheckCardResult checkCardResult, String magStripeCardNumber) {
        this.checkCardResult = checkCardResult;
        this.magStripeCardNumber = magStripeCardNumber;
    }

    public final void run() {
        WisePadController.listener.onReturnMagStripeCardNumber(this.checkCardResult, this.magStripeCardNumber);
    }

}
