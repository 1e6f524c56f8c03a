/*
 * Obtains a WisePad controller for the owner's current Bluetooth link and hands it the link's
 * objects. In BLUETOOTH_2 mode the device and socket go to internalFunction1; in BLUETOOTH_4 mode
 * the GATT, characteristic, GATT callback and lock go to internalFunction2; any other mode does
 * nothing.
 */
package com.bbpos.device;

import com.bbpos.wisepad.WisePadController;

final class WisePadConnectTask implements Runnable {
    private BBDeviceController owner;

    WisePadConnectTask(BBDeviceController owner) {
        this.owner = owner;
    }
    public final void run() {
        if (owner.getConnectionMode() == BBDeviceController.ConnectionMode.BLUETOOTH_2) {
            // The controller is kept in the shared static field, so other code can reach it after
            // this task ends.
            WisePadController controller = BBDeviceController.wisePadController = WisePadController.getInstance(owner.context, new WisePadEventAdapter(owner));
            BluetoothConnector connector = owner.bluetoothConnector;
            controller.internalFunction1(connector.bluetoothDevice, connector.bluetoothSocket);
        } else {
            if (owner.getConnectionMode() != BBDeviceController.ConnectionMode.BLUETOOTH_4) {
                return;
            }

            BBDeviceController.wisePadController = WisePadController.getInstance(owner.context, new WisePadEventAdapter(owner));
            GattCallback gattCallback = owner.bluetoothConnector.getGattCallback();
            // Without a GATT callback the static controller is still set, but internalFunction2 is
            // skipped.
            if (gattCallback != null) {
                WisePadController controller = BBDeviceController.wisePadController;
                BluetoothConnector connector = owner.bluetoothConnector;
                controller.internalFunction2(connector.bluetoothGatt, connector.bluetoothGattCharacteristic, gattCallback, connector.lock);
            }
        }
    }
}
