/*
 * Turns Android Bluetooth broadcasts into state changes on one BluetoothManager and calls into
 * WisePadController. A found device is filtered by name, address and type. In mode 1 the first
 * name-filter match is connected. In mode 2 matches are added to the manager's lists, which are
 * pushed to the controller. Discovery-finished, adapter-state and ACL broadcasts end or restart
 * scanning, or report a disconnection and reset the manager. A bond-state broadcast wakes a thread
 * waiting on bondLock.
 */
package com.bbpos.wisepad;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;

final class BluetoothEventReceiver extends BroadcastReceiver {
    private BluetoothManager manager;

    BluetoothEventReceiver(BluetoothManager bluetoothManager) {
        super();
        this.manager = bluetoothManager;
    }

    @SuppressLint("NewApi")
	public void onReceive(Context context, Intent intent) {
        BluetoothManager.log(this.manager,
						   new StringBuilder(
							   "[registerReceivers] [onReceive] intent.getAction() : ")
							   .append(intent.getAction()).toString());
        String action;
        if ((action = intent.getAction())
        		.equals(BluetoothDevice.ACTION_FOUND)) {
			// Holding discoveryLock serializes the whole found-device handling, including list
			// edits, against any other holder of that lock.
			synchronized (BluetoothManager.discoveryLock) {
				BluetoothDevice dev = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothManager.log(this.manager,
						new StringBuilder(
								"[registerReceivers] [onReceive] bluetoothDevice : ")
								.append(dev).append(" at ACTION_FOUND")
								.toString());
				if (dev.getName() == null || dev.getAddress() == null) {
					return;
				}
				// The description is built but not used
				new StringBuilder(String.valueOf(dev.getName())).append(" ")
						.append(dev.getAddress()).toString();
				WisePadController.onBTv2DeviceFound();
				// Names ending in "LE" fall straight through to the return, so they never connect
				// or join a list.
				if (!dev.getName().endsWith("LE")) {
					String devAddr;
					// Skip addresses whose last byte has either of the two low bits set
					if ((Short.parseShort((devAddr = dev.getAddress())
							.substring(devAddr.length() - 2, devAddr.length()),
							16) & 0x3) != 0) {
						return;
					} else if (this.manager.nameFilters == null) {
						return;
					} else {
						// BluetoothDevice.getType exists only from API 18, so on older systems the
						// type check is skipped and every device passes it.
						if (Build.VERSION.SDK_INT >= 18) {
							if (dev.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC
									&& dev.getType() != BluetoothDevice.DEVICE_TYPE_DUAL
									&& dev.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
								return;
							}
						}
						if (this.manager.mode == 1) {
							// Mode 1: the first device whose lowercase name contains any lowercase
							// filter is connected; matching is a plain substring test.
							for (int i = 0; i < this.manager.nameFilters.length; i++) {
								if (dev != null
										&& dev.getName() != null
										&& dev.getName()
												.toLowerCase(Locale.ENGLISH)
												.contains(
														this.manager.nameFilters[i]
																.toLowerCase(Locale.ENGLISH))) {
									// Checking and setting mode 3 under stateLock lets only one
									// match start a connection; any later match sees mode 3 and
									// returns.
									synchronized (BluetoothManager.stateLock) {
										if (this.manager.mode == 3) {
											return;
										}
										BluetoothManager
												.setMode(this.manager,
														3);
									}
									if (this.manager.bluetoothAdapter
											.isDiscovering()) {
										this.manager.bluetoothAdapter
												.cancelDiscovery();
									}
									WisePadController.onBTv2Detected();
									this.manager.connectBtv2(dev);
									return;
								}
							}
						} else {
							if (this.manager.mode == 2) {
								// An address already in devices returns early, so a device is
								// added at most once while devices still holds it.
								for (int i = 0; i < this.manager.devices.size(); i++) {
									if (((BluetoothDevice) this.manager.devices
											.get(i)).getAddress().equals(
											dev.getAddress())) {
										return;
									}
								}
								// Example: finding "ABC" builds "ABC-LE" and removes every
								// discoveredDevices entry with that name, ignoring case.
								String leDeviceName = new StringBuilder(
										String.valueOf(dev.getName())).append(
										"-LE").toString();
								if (this.manager.discoveredDevices == null) {
									this.manager.discoveredDevices = new ArrayList<BluetoothDevice>();
								}
								for (int i = 0; i < this.manager.discoveredDevices
										.size(); i++) {
									if (((BluetoothDevice) this.manager.discoveredDevices
											.get(i)).getName()
											.equalsIgnoreCase(leDeviceName)) {
										this.manager.discoveredDevices.remove(i);
										// Stepping i back after a removal rechecks the index that
										// the next element shifted into.
										i--;
									}
								}
								// The break after the first matching filter adds the device once,
								// even when several filters match.
								for (int nameFilterIndex = 0; nameFilterIndex < this.manager.nameFilters.length; nameFilterIndex++) {
									if (dev.getName()
											.toLowerCase(Locale.ENGLISH)
											.contains(
													this.manager.nameFilters[nameFilterIndex]
															.toLowerCase(Locale.ENGLISH))) {
										if (this.manager.mode == 2
												|| this.manager.mode == 1) {
											this.manager.devices.add(dev);
											this.manager.discoveredDevices.add(dev);
											this.manager.controller
													.onBTv2DeviceListRefresh(this.manager.discoveredDevices);
										}
										break;
									}
								}
							}
						}
					}
				}
				return;
			}
        } else if (action
        		.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
			// A match in mode 1 switches mode to 3, so mode 1 here means discovery ended with no
			// match; connection mode goes to NONE and not-found is reported.
			if (this.manager.mode == 1) {
				this.manager.controller
						.setConnectionMode(WisePadController.ConnectionMode.NONE);
				// Context.unregisterReceiver throws IllegalArgumentException for a receiver that
				// is not registered; such a throw also skips setReceiver, but onBTv2DeviceNotFound
				// still runs.
				try {
					context.unregisterReceiver(this.manager.receiver);
					BluetoothManager.setReceiver(this.manager, null);
				} catch (Exception ex) {
				}
				WisePadController.onBTv2DeviceNotFound();
				return;
			} else if (this.manager.mode == 2) {
				// Mode 2 restarts discovery each time it finishes, so scanning continues until
				// mode changes.
				BluetoothManager
						.log(this.manager,
								"[registerReceivers] [onReceive] startDiscovery again at ACTION_DISCOVERY_FINISHED");
				this.manager.bluetoothAdapter.startDiscovery();
			}
		} else if (action
				.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

			BluetoothManager.log(this.manager,
					new StringBuilder(
							"[registerReceivers] [onReceive] bluetoothAdapter.getState() : ")
							.append(this.manager.bluetoothAdapter.getState())
							.toString());
			// In mode 2, the adapter going off or disconnecting triggers cleanup, reset and a new
			// scan with the nameFilters and scanOption read after reset; other states are ignored.
			if (this.manager.mode == 2) {
				if (this.manager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF
						|| this.manager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF
						|| this.manager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTED
						|| this.manager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTING) {
					this.manager.cleanup();
					this.manager.reset();
					this.manager.startBtv2Scan(this.manager.nameFilters,
							this.manager.scanOption);
					return;
				} else {
					return;
				}
			} else if (this.manager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF
					|| this.manager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF
					|| this.manager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTED
					|| this.manager.bluetoothAdapter.getState() == BluetoothAdapter.STATE_DISCONNECTING) {
				this.manager
						.notifyListener(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
				this.manager.reset();
				return;
			} else {
				return;
			}
		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			BluetoothDevice dev = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothManager.log(this.manager,
					new StringBuilder(
							"[registerReceivers] [onReceive] bluetoothDevice : ")
							.append(dev).append(" at ACTION_ACL_DISCONNECTED")
							.toString());
			// Only a disconnect of the device stored in connectedDevice counts, and not while mode
			// is 7 or 0.
			if (BluetoothManager.connectedDevice != null
					&& BluetoothManager.connectedDevice.getAddress().equals(
							dev.getAddress())
					&& this.manager.mode != 7
					&& this.manager.mode != 0) {
				this.manager
						.notifyListener(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
				this.manager.reset();
				return;
			}
		} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
			// A disconnect request is handled for any device, without the address check used
			// above.
			if (this.manager.mode != 7
					&& this.manager.mode != 0) {
				this.manager
						.notifyListener(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
				this.manager.reset();
				return;
			}
		} else if (action
        		.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
			int prevBondState = intent.getIntExtra(
					BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
			int bondState = intent.getIntExtra(
					BluetoothDevice.EXTRA_BOND_STATE, -1);
			BluetoothManager
					.log(this.manager,
							new StringBuilder(
									"[registerReceivers] [onReceive] prevBondState : ")
									.append(prevBondState)
									.append(
											", bondState : ")
									.append(bondState).toString());
			// Only a move out of BOND_BONDING to BOND_BONDED or BOND_NONE matters; missing extras
			// read as -1 and are ignored.
			if (prevBondState != BluetoothDevice.BOND_BONDING) {
				return;
			} else if (bondState == BluetoothDevice.BOND_BONDED
					|| bondState == BluetoothDevice.BOND_NONE) {
				// notify requires holding bondLock's monitor and wakes at most one thread waiting
				// on it.
				synchronized (BluetoothManager.bondLock) {
					BluetoothManager.bondLock.notify();
					return;
				}
			} else {
				return;
			}
		}
    }
}
