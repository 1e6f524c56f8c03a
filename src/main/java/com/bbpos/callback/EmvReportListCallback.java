package com.bbpos.callback;

import java.util.Hashtable;

/**
 * Calls the listener's onReturnEmvReportList on the main thread.
 */
final class EmvReportListCallback implements Runnable {
	private final Hashtable data;

	EmvReportListCallback(EmvSwipeDriver driver, Hashtable data) {
		this.data = data;
	}

	public final void run() {
		// Posted by onReturnEmvReportList. The table reaches the listener as given.
		EmvSwipeDriver.listener.onReturnEmvReportList(data);
	}
}
