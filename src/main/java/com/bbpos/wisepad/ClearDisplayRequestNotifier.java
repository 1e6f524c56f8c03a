/*
 * When run, calls onRequestClearDisplay on the controller's static listener; it carries no data.
 */
package com.bbpos.wisepad;

final class ClearDisplayRequestNotifier implements Runnable {

    ClearDisplayRequestNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onRequestClearDisplay();
    }

}
