package com.bbpos.wisepad;

/**
 * Calls onStop only when the listener is a PadStateListener; other listener types are
 * skipped.
 */
final class ListenerStopTask implements Runnable {

    ListenerStopTask(WisePadController wisePadController) {
        super();
    }

    public void run() {
        if (WisePadController.listener instanceof PadStateListener) {
            ((PadStateListener)WisePadController.listener).onStop();
        }
    }
}
