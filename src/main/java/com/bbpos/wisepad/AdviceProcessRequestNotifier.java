/*
 * Holds advice data as a string and, when run, passes it to the controller's static listener
 * through onRequestAdviceProcess.
 */
package com.bbpos.wisepad;

final class AdviceProcessRequestNotifier implements Runnable {

    private final String adviceData;

    AdviceProcessRequestNotifier(WisePadController wisePadController, String adviceData) {
        this.adviceData = adviceData;
    }

    public final void run() {
        WisePadController.listener.onRequestAdviceProcess(this.adviceData);
    }

}
