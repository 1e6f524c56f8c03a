/*
 * Captures a success flag and a result Hashtable for session key injection; running it forwards
 * both, flag first, to onReturnInjectSessionKeyResult on the listener the controller holds at run
 * time.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class InjectSessionKeyResultNotifier implements Runnable {

    private final boolean injectSessionKeySuccess;
    private final Hashtable injectSessionKeyResult;

    InjectSessionKeyResultNotifier(WisePadController wisePadController, boolean injectSessionKeySuccess, Hashtable injectSessionKeyResult) {
        this.injectSessionKeySuccess = injectSessionKeySuccess;
        this.injectSessionKeyResult = injectSessionKeyResult;
    }

    public final void run() {
        WisePadController.listener.onReturnInjectSessionKeyResult(this.injectSessionKeySuccess, this.injectSessionKeyResult);
    }

}
