package com.bbpos.callback;

/**
 * Calls the listener's onReturnEmvReport on the main thread.
 */
final class EmvReportCallback implements Runnable {
	private final String emvReport;

	EmvReportCallback(EmvSwipeDriver driver, String emvReport) {
		this.emvReport = emvReport;
	}

	public final void run() {
		// Posted by onReturnEmvReport with the report string as received.
		EmvSwipeDriver.listener.onReturnEmvReport(emvReport);
	}
}
