package com.bbpos.wisepad;

/**
 * Runnable that has its BtConnection check the connection.
 */
final class ConnectionCheckTask
  implements Runnable
{
  private BtConnection btConnection;
  
  ConnectionCheckTask(BtConnection paramBtConnection)
  {
    this.btConnection = paramBtConnection;
  }
  
  @Override
  public final void run()
  {
    this.btConnection.checkConnection();
  }
}
