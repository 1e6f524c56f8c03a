package com.bbpos.wisepad;

/**
 * Calls onStop only when the listener is a WisePadCallbackListener; other listener types are
 * skipped.
 */
final class ListenerStopTask implements Runnable {

    ListenerStopTask(WisePadController wisePadController) {
        super();
    }

    public void run() {
        if (WisePadController.listener instanceof WisePadCallbackListener) {
            ((WisePadCallbackListener)WisePadController.listener).onStop();
        }
    }
}
