/*
 * Runnable whose run does nothing; the controller argument is neither used nor stored.
 */
package com.bbpos.wisepad;

final class NoOpTask implements Runnable {

	NoOpTask(WisePadController wisePadController) {
		super();
	}

	@Override
	public void run() {
		// no-op
	}
}
