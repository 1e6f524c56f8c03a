/*
 * Runnable that reads the controller's connection mode, builds a new BBDeviceController bridge
 * into WisePadController's shared static fields, starts it on the matching transport, and sets
 * bridgeEnabled. A connection mode outside the four checked leaves both the bridge and the flag as
 * they were.
 */
package com.bbpos.wisepad;

import android.annotation.SuppressLint;

import com.bbpos.device.BBDeviceController;
import com.bbpos.device.GattCallback;

final class BridgeOpenTask implements Runnable {
    private WisePadController controller;
    
    BridgeOpenTask(WisePadController controller) {
        this.controller = controller;
    }
    
    @Override
    @SuppressLint("NewApi")
	public final void run()
    {
        if (controller.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_2) {
            WisePadController.bridge = new BBDeviceController(WisePadController.context, new BridgeEventAdapter(WisePadController.instance));
            // The manager detaches its socket before the same connected device and socket are
            // passed to the new bridge.
            WisePadController.bluetoothManager.detachSocket();
            WisePadController.bridge.startBluetoothConnection(BluetoothManager.connectedDevice, BluetoothManager.bluetoothSocket);
            WisePadController.bridgeEnabled = true;
        } else if (controller.getConnectionMode() == WisePadController.ConnectionMode.BLUETOOTH_4) {
            WisePadController.bridge = new BBDeviceController(WisePadController.context, new BridgeEventAdapter(WisePadController.instance));
            GattCallback callback;
            // A null stream ends the task early: the new bridge has already replaced the old one,
            // but it is never started and bridgeEnabled stays unchanged.
            if ((callback = WisePadController.bluetoothManager.createBridgeStream()) == null) {
                return;
            }
            WisePadController.bridge.startBluetoothGatt(WisePadController.bluetoothManager.bluetoothGatt, WisePadController.bluetoothManager.writeCharacteristic, callback, BluetoothManager.writeLock);
            WisePadController.bridgeEnabled = true;
        } else if (controller.getConnectionMode() == WisePadController.ConnectionMode.SERIAL) {
            // Here and in the USB branch, the flag is set before the bridge exists, while the
            // Bluetooth branches set it only after the start call returns.
            WisePadController.bridgeEnabled = true;
            WisePadController.bridge = new BBDeviceController(WisePadController.context, new BridgeEventAdapter(WisePadController.instance));
            WisePadController.bridge.startSerialMode();
        } else if (controller.getConnectionMode() == WisePadController.ConnectionMode.USB) {
            WisePadController.bridgeEnabled = true;
            WisePadController.bridge = new BBDeviceController(WisePadController.context, new BridgeEventAdapter(WisePadController.instance));
            WisePadController.bridge.startUsbMode();
        }
    }
}
