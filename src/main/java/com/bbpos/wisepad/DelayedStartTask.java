package com.bbpos.wisepad;

/**
 * Waits one second, then sends the same first command as the GATT path, only if the connection is
 * ready by then.
 */
final class DelayedStartTask
  implements Runnable
{
  private BluetoothManager btConnection;
  
  DelayedStartTask(BluetoothManager paramBtConnection)
  {
    this.btConnection = paramBtConnection;
  }
  
  @Override
  public final void run()
  {
    try
    {
      Thread.sleep(1000L);
    }
    catch (InterruptedException localInterruptedException) {}
    if (this.btConnection.initializing) {
      BluetoothManager.sendData(this.btConnection, HexUtil.hexToBytes("5507003F0000000101B8"));
    }
  }
}
