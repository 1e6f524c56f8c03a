/*
 * When run, invokes onDisconnected on the controller's static listener with no arguments.
 */
package com.bbpos.wisepad;

final class DisconnectedNotifier implements Runnable {

    DisconnectedNotifier(WisePadController wisePadController) {
    }

    public final void run() {
        WisePadController.listener.onDisconnected();
    }

}
