/*
 * Passes the stored StartEmvResult and message to onReturnStartEmvResult on the static listener as
 * set when run; the controller argument is unused.
 */
package com.bbpos.wisepad;

final class StartEmvResultCallbackTask implements Runnable {
    private final WisePadController.StartEmvResult result;
    private final String message;

    StartEmvResultCallbackTask(WisePadController controller, WisePadController.StartEmvResult startEmvResult,
			String str) {
		super();
		this.result = startEmvResult;
		this.message = str;
	}

    public void run() {
        WisePadController.listener.onReturnStartEmvResult(this.result, this.message);
    }
}
