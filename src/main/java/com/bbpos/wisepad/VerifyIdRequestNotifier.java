/*
 * Holds verify ID data as a string and, when run, passes it to onRequestVerifyID on the
 * controller's static listener.
 */
package com.bbpos.wisepad;

final class VerifyIdRequestNotifier implements Runnable {

    private final String verifyIdData;

    VerifyIdRequestNotifier(WisePadController wisePadController, String verifyIdData) {
        this.verifyIdData = verifyIdData;
    }

    public final void run() {
        WisePadController.listener.onRequestVerifyID(this.verifyIdData);
    }

}
