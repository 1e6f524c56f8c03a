package com.bbpos.callback;

import java.util.ArrayList;

/**
 * Calls the listener's onRequestSelectApplication on the main thread.
 */
final class SelectApplicationCallback implements Runnable {
	private final ArrayList appList;

	SelectApplicationCallback(EmvSwipeDriver driver, ArrayList appList) {
		this.appList = appList;
	}

	/**
	 * The list is held by reference, so later changes made to it by the poster show up here.
	 */
	public final void run() {
		EmvSwipeDriver.listener.onRequestSelectApplication(appList);
	}
}
