/*
 * Passes the stored BluetoothDevice to onConnected on the static listener as set when run; the
 * controller argument is neither used nor stored.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;

final class ConnectedCallbackTask implements Runnable {
    private final BluetoothDevice device;

    ConnectedCallbackTask(WisePadController controller, BluetoothDevice bluetoothDevice) {
        super();
        this.device = bluetoothDevice;
    }

    public void run() {
        WisePadController.listener.onConnected(this.device);
    }
}
