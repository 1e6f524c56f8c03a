/*
 * Carries a transaction result and its data table to the driver's static listener, which is called
 * when the runnable runs.
 */
package com.bbpos.callback;

import com.bbpos.callback.EmvSwipeController.TransactionResult;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnTransactionResult on the main thread.
 */
final class TransactionResultCallback implements Runnable {
	private final TransactionResult transactionResult;
	private final Hashtable data;

	TransactionResultCallback(EmvSwipeDriver driver, TransactionResult transactionResult, Hashtable data) {
		this.transactionResult = transactionResult;
		// The table is kept by reference, so any change made to it before run reaches the
		// listener.
		this.data = data;
	}

	public final void run() {
		EmvSwipeDriver.listener.onReturnTransactionResult(transactionResult, data);
	}
}
