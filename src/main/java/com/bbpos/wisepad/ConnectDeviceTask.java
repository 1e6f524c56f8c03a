/*
 * Connects to a Bluetooth device on a background thread, bonding it first on some models. On
 * Samsung devices and the listed models, a device in bond state 10 or 11 (none or bonding) gets
 * createBond through reflection, and the task then waits on BluetoothManager.bondLock until
 * another thread notifies it. It then records the device as connected, cancels any running
 * connected and connect threads, marks the manager active, sets mode 4 and starts a new
 * ConnectThread.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.Method;

final class ConnectDeviceTask implements Runnable {
    private BluetoothManager manager;
    private final BluetoothDevice device;

    ConnectDeviceTask(BluetoothManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public final void run() {
        BluetoothManager.log(this.manager, "[connect] [run] is main thread : " + (Looper.myLooper() == Looper.getMainLooper()));
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") || Build.MODEL.equalsIgnoreCase("Lenovo A830") || Build.MODEL.equalsIgnoreCase("7260A") || Build.MODEL.equalsIgnoreCase("HTC T528t") || Build.MODEL.equalsIgnoreCase("RAINBOW_T") || Build.MODEL.equalsIgnoreCase("Coolpad 8017") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01")) {
            int bondState;
            try {
                bondState = this.device.getBondState();
                BluetoothManager.log(this.manager, "[connect] [run] bondState : " + bondState);
                if (bondState == 10 || bondState == 11) {
                    Method method = this.device.getClass().getMethod("createBond");
                    // Any failure in getBondState or the reflective call is swallowed, and the
                    // connection attempt goes ahead anyway.
                    method.invoke(this.device);
                    synchronized (BluetoothManager.bondLock) {
                        try {
                            // The wait has no timeout, so the task blocks here until bondLock is
                            // notified.
                            BluetoothManager.bondLock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        BluetoothManager.connectedDevice = this.device;
        // The old threads are cancelled and cleared first, so the manager holds only the
        // ConnectThread started below.
        if (this.manager.connectedThread != null) {
            this.manager.connectedThread.cancel();
            this.manager.connectedThread = null;
        }

        if (this.manager.connectThread != null) {
            this.manager.connectThread.cancel();
            this.manager.connectThread = null;
        }

        this.manager.active = true;
        BluetoothManager.log(this.manager, "[connect] [run] Change to STATE_CONNECTING");
        BluetoothManager.setMode(this.manager, 4);
        this.manager.connectThread = new ConnectThread(this.manager, this.device);
        this.manager.connectThread.start();
    }
}
