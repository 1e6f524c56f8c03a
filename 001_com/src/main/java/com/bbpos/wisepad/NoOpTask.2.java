package com.bbpos.wisepad;

/**
 * Runnable whose run does nothing.
 */
final class NoOpTask implements Runnable {

    NoOpTask(WisePadController wisePadController) {
    }

    public final void run() {
    }

}
