/*
 * Holds the Android BluetoothDevice given at construction and, when run, passes that device to
 * onConnected on the controller's static listener.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;

final class ConnectedNotifier implements Runnable {

    private final BluetoothDevice connectedDevice;

    ConnectedNotifier(WisePadController wisePadController, BluetoothDevice connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    public final void run() {
        WisePadController.listener.onConnected(this.connectedDevice);
    }

}
