package com.bbpos.wisepad;

final class NoOpTask3
  implements Runnable
{
  /**
   * Posts the stop of a BTv4 scan to the static listener.
   */
  NoOpTask3(WisePadController paramWisePadController) {}
  
  @Override
  public final void run()
  {
    WisePadController.listener.onBTv4ScanStopped();
  }
}
