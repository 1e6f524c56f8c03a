/*
 * Runs the manager's reconnect on its own thread, reaching the manager through the callback.
 */
package com.bbpos.wisepad;

final class GattReconnectTask implements Runnable {
    private GattCallback gattCallback;

    GattReconnectTask(GattCallback gattCallback) {
        this.gattCallback = gattCallback;
    }

    public final void run() {
        gattCallback.manager.reconnect();
    }
}
