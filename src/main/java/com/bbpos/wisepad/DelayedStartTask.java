/*
 * Waits one second, then resends the initialization frame through BluetoothManager.sendData if the
 * manager is still initializing; an interrupted sleep just ends the wait early.
 */
package com.bbpos.wisepad;

final class DelayedStartTask
  implements Runnable
{
  private BluetoothManager manager;
  
  DelayedStartTask(BluetoothManager manager)
  {
    this.manager = manager;
  }
  
  @Override
  public final void run()
  {
    try
    {
      Thread.sleep(1000L);
    }
    catch (InterruptedException e) {}
    if (this.manager.initializing) {
      BluetoothManager.sendData(this.manager, HexUtil.hexToBytes(BluetoothManager.INITIALIZATION_FRAME));
    }
  }
}
