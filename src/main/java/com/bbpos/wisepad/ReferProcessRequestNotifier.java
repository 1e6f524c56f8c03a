/*
 * Holds refer data as a string and, when run, passes it to onRequestReferProcess on the
 * controller's static listener.
 */
package com.bbpos.wisepad;

final class ReferProcessRequestNotifier implements Runnable {

    private final String referData;

    ReferProcessRequestNotifier(WisePadController wisePadController, String referData) {
        this.referData = referData;
    }

    public final void run() {
        WisePadController.listener.onRequestReferProcess(this.referData);
    }

}
