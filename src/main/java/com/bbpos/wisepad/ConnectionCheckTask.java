package com.bbpos.wisepad;

/**
 * Runnable that has its BluetoothManager check the connection.
 */
final class ConnectionCheckTask
  implements Runnable
{
  private BluetoothManager manager;
  
  ConnectionCheckTask(BluetoothManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public final void run()
  {
    this.manager.checkConnection();
  }
}
