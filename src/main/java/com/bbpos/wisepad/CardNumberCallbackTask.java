/*
 * Passes the stored card-number string unchanged to onReturnEmvCardNumber when run, unlike
 * MaskedCardNumberCallbackTask, which rewrites it first.
 */
package com.bbpos.wisepad;

final class CardNumberCallbackTask implements Runnable {
    private final String cardNumber;
    CardNumberCallbackTask(WisePadController controller,String str) {
        super();
        this.cardNumber = str;
    }

    public void run() {
        WisePadController.listener.onReturnEmvCardNumber(this.cardNumber);
    }
}
