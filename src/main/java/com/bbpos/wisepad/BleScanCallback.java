/*
 * Handles each Bluetooth LE scan result against the lists kept on the shared BluetoothManager. It
 * logs the advertisement and its parsed TlvParser records, and skips the device when one record
 * matches a fixed pattern. It also skips the device when its address is already in foundLeDevices.
 * Otherwise it checks the name against deviceNameFilters and adds the device to discoveredDevices
 * unless a device with the same name, minus any "-LE" suffix, is already there. It passes that
 * list to the controller only in scan modes 1 and 2.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback {

	private BluetoothManager manager;

	BleScanCallback(BluetoothManager btDeviceManager) {
		manager = btDeviceManager;
	}

	public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
		BluetoothManager.log(manager, "[scanBTv4] [onLeScan] bluetoothDevice : " + bluetoothDevice + ", rssi : " + rssi);

		List<TlvParser> records = TlvParser.parse(scanRecord);
		if (records != null) {
			for (int i = 0; i < records.size(); i++) {
				BluetoothManager.log(manager, "[scanBTv4] [onLeScan] records(" + i + ").type : " + records.get(i).type + ", records(" + i + ").length : " + records.get(i).length + ",records(" + i + ").data : " + HexUtil.toHexString(records.get(i).data));

				// A record matching all three values ends the callback before the device reaches
				// either list. The length test is checked before data[2] is read.
				if (records.get(i).type == -1 && records.get(i).length == 0x0E && records.get(i).data[2] == 0x32)
					return;
			}
		}

		if (manager.foundLeDevices == null)
			manager.foundLeDevices = new ArrayList<BluetoothDevice>();

		boolean deviceExists = false;
		// Matching is by address, so repeated advertisements from a stored device stop here. A
		// device whose name matches no filter is never stored and is checked again on every
		// advertisement.
		for (int i = 0; i < manager.foundLeDevices.size(); i++) {
			if (manager.foundLeDevices.get(i).getAddress().equals(bluetoothDevice.getAddress())) {
				deviceExists = true;
				break;
			}
		}

		if (deviceExists)
			return;

		// The break after the first matching filter stores the device only once, even if several
		// filters match.
		for (int i = 0; i < manager.deviceNameFilters.length; i++) {
			if (bluetoothDevice != null) {
				if (bluetoothDevice.getName() != null) {
					if (bluetoothDevice.getName().toLowerCase(Locale.ENGLISH).contains(manager.deviceNameFilters[i].toLowerCase(Locale.ENGLISH))) {
						manager.foundLeDevices.add(bluetoothDevice);

						String deviceName = bluetoothDevice.getName();
						// Example: "WP-LE" is trimmed to "WP" for the duplicate check, but the
						// stored device keeps its full name.
						if (deviceName.endsWith("-LE")) {
							deviceName = deviceName.substring(0, deviceName.length() - 3);
						}

						boolean duplicate = false;

						if (manager.discoveredDevices == null)
							manager.discoveredDevices = new ArrayList<BluetoothDevice>();

						for (int j = 0; j < manager.discoveredDevices.size(); j++) {
							// The trimmed name is compared with stored devices' full names. A
							// later "WP-LE" counts as a duplicate of an earlier "WP", and the
							// comparison ignores case.
							if (manager.discoveredDevices.get(j).getName().equalsIgnoreCase(deviceName)) {
								duplicate = true;
								break;
							}
						}

						if (!duplicate) {
							manager.discoveredDevices.add(bluetoothDevice);

							// The whole list, not just the new device, goes to the controller.
							if ((manager.scanMode == 2) || (manager.scanMode == 1)) {
								manager.controller.onBTv4DeviceListRefresh(manager.discoveredDevices);
							}
						}

						break;
					}
				}
			}
		}
	}
}
