/*
 * When run, calls onRequestTerminalTime on the controller's static listener; it carries no data.
 */
package com.bbpos.wisepad;

final class TerminalTimeRequestNotifier implements Runnable {

    TerminalTimeRequestNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onRequestTerminalTime();
    }

}
