/*
 * Passes the stored TransactionResult and Hashtable, the caller's reference rather than a copy, to
 * onReturnTransactionResult on the static listener as set when run.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class TransactionResultCallbackTask implements Runnable {
    private final WisePadController.TransactionResult result;
	private final Hashtable data;

    TransactionResultCallbackTask(WisePadController controller, WisePadController.TransactionResult transactionResult, Hashtable hashtable) {
        super();
        this.result = transactionResult;
        this.data = hashtable;
    }

    public void run() {
        WisePadController.listener.onReturnTransactionResult(this.result, this.data);
    }
}
