package com.bbpos.wisepad;

/**
 * Runnable that has its BtConnection check the connection.
 */
final class ConnectionCheckTask
  implements Runnable
{
  private BluetoothManager btConnection;
  
  ConnectionCheckTask(BluetoothManager paramBtConnection)
  {
    this.btConnection = paramBtConnection;
  }
  
  @Override
  public final void run()
  {
    this.btConnection.checkConnection();
  }
}
