/*
 * When run, tells the given BluetoothManager to notify its listener with the
 * NotifyOnBTv2Disconnected identifier.
 */
package com.bbpos.wisepad;

final class BtV2DisconnectNotifier implements Runnable
{
	private BluetoothManager manager;
	BtV2DisconnectNotifier(BluetoothManager manager)
	{
		this.manager = manager;
	}
	public final void run()
	{
		manager.notifyListener(BluetoothManager.NotifyID.NotifyOnBTv2Disconnected);
	}
}
