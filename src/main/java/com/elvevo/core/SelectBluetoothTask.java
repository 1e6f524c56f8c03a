/*
 * Runnable that sends the given device list to the terminal as a selection request when no device
 * was found by name.
 */
package com.elvevo.core;

import java.util.ArrayList;

class SelectBluetoothTask implements Runnable {

	final Nomad nomad;
	final ArrayList deviceList;
	
	SelectBluetoothTask(Nomad nomad, ArrayList deviceList){
		this.nomad = nomad;
		this.deviceList = deviceList;
	}
	
	@Override
	public void run() {
		if(!nomad.foundBluetoothDeviceByName)
			nomad.terminal.sendSelectBluetoothRequired(deviceList);
	}
}
