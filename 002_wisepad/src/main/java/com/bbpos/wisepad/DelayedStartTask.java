package com.bbpos.wisepad;

/**
 * Waits one second, then sends the same first command as the GATT path, only if the connection is
 * ready by then.
 */
final class DelayedStartTask
  implements Runnable
{
  private BtConnection btConnection;
  
  DelayedStartTask(BtConnection paramBtConnection)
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
    if (this.btConnection.ready) {
      this.btConnection.writeBytes(ByteUtil.hexToBytes("5507003F0000000101B8"));
    }
  }
}
