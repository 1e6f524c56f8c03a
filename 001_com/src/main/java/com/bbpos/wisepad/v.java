package com.bbpos.wisepad;

import android.annotation.SuppressLint;

import com.bbpos.device.af;
import com.bbpos.device.e;

/**
 * Opens the device link for the controller's connection mode; a mode other than these four leaves
 * the link untouched.
 */
final class v implements Runnable {
    private WisePadController a;
    
    v(WisePadController controller) {
        this.a = controller;
    }
    
    @Override
    @SuppressLint("NewApi")
	public final void run()
    {
        if (a.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_2) {
            WisePadController.i = new e(WisePadController.p, new ep(WisePadController.g));
            WisePadController.v.e();
            WisePadController.i.a(BluetoothManager.g, BluetoothManager.e);
            WisePadController.k = true;
        } else if (a.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_4) {
            WisePadController.i = new e(WisePadController.p, new ep(WisePadController.g));
            af callback;
            // With Bluetooth 4, if no callback is available the run returns before the link is
            // opened and the ready flag is left unset.
            if ((callback = WisePadController.v.f()) == null) {
                return;
            }
            WisePadController.i.a(WisePadController.v.c, WisePadController.v.d, callback, BluetoothManager.a);
            WisePadController.k = true;
        } else if (a.getConnectionMode() == WisePadController.ConnectionMode.SERIAL) {
            // For serial and USB the ready flag is set before the link is created, unlike the
            // Bluetooth branches.
            WisePadController.k = true;
            WisePadController.i = new e(WisePadController.p, new ep(WisePadController.g));
            WisePadController.i.X();
        } else if (a.getConnectionMode() == WisePadController.ConnectionMode.USB) {
            WisePadController.k = true;
            WisePadController.i = new e(WisePadController.p, new ep(WisePadController.g));
            WisePadController.i.Z();
        }
    }
}
