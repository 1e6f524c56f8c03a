/*
 * Runnable whose run does nothing; the controller argument is neither used nor stored.
 */
package com.bbpos.wisepad;

final class BlankTask implements Runnable {
    BlankTask(WisePadController wisePadController) {
        super();
    }

    public void run() {
        // no-op
    }
}
