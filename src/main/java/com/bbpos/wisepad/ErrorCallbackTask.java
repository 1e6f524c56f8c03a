/*
 * Passes the stored Error value and message to onError on the static listener as set when run; the
 * controller argument is unused.
 */
package com.bbpos.wisepad;

final class ErrorCallbackTask implements Runnable {
    private final WisePadController.Error error;
    private final String message;

    ErrorCallbackTask(WisePadController controller, WisePadController.Error error, String message) {
        super();
        this.error = error;
        this.message = message;
    }

    public void run() {
        WisePadController.listener.onError(this.error, this.message);
    }
}
