/*
 * Calls onDisconnected on the static listener as set when run; the task holds no state.
 */
package com.bbpos.wisepad;

final class DisconnectedCallbackTask implements Runnable {

    DisconnectedCallbackTask(WisePadController wisePadController) {
        super();
    }

    @Override
    public void run() {
		WisePadController.listener.onDisconnected();
	}
}
