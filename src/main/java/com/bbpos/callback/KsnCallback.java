package com.bbpos.callback;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnKsn on the main thread.
 */
final class KsnCallback implements Runnable {
	private final Hashtable data;

	KsnCallback(EmvSwipeDriver driver, Hashtable data) {
		this.data = data;
	}

	public final void run() {
		// The KSN table reaches the listener as given.
		EmvSwipeDriver.listener.onReturnKsn(data);
	}
}
