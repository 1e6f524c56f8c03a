/*
 * Passes the stored SessionError and message to onSessionError on the static listener as set when
 * run; the controller argument is unused.
 */
package com.bbpos.wisepad;

final class SessionErrorCallbackTask implements Runnable {
    private final WisePadController.SessionError error;
    private final String message;

    SessionErrorCallbackTask(WisePadController controller, WisePadController.SessionError sessionError, String str) {
        super();
        this.error = sessionError;
        this.message = str;
    }

    public void run() {
        WisePadController.listener.onSessionError(this.error, this.message);
    }
}
