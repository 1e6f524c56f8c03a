/*
 * A Runnable that, when run, reports onBTv4ScanStopped to WisePadController's static listener.
 */
package com.bbpos.wisepad;

final class BtV4ScanStoppedNotifier
  implements Runnable
{
  BtV4ScanStoppedNotifier(WisePadController wisePadController) {}
  
  @Override
  public final void run()
  {
    // The static listener must be set before this runs.
    WisePadController.listener.onBTv4ScanStopped();
  }
}
